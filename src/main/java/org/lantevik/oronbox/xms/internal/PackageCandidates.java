/*
 * Ordered list of service packages to try binding to, with index pointing at the entry bindNext
 * takes next.
 */
package org.lantevik.oronbox.xms.internal;

import selection.PackageSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PackageCandidates {
    public int index;
    public final List packages;

    /**
     * Type 1 gives a single null entry with index already at 1, so bindNext finds no candidate;
     * any other type picks a list by PackageSelection.mode.
     */
    public PackageCandidates(final int type) {
        switch (type) {
            case 1:
                index = 1;
                packages = Collections.singletonList(null);
                break;
            default:
                // Mode 1 gives only the program's own package, mode 2 gives two other packages,
                // and any other mode gives all three with the program's own package first.
                switch (PackageSelection.mode(1)) {
                    case 1:
                        packages = Collections.singletonList("org.lantevik.oronbox");
                        break;
                    case 2:
                        packages = Collections.unmodifiableList(Arrays.asList(
                                "com.mi.health", "com.xiaomi.wearable"));
                        break;
                    default:
                        packages = Collections.unmodifiableList(Arrays.asList(
                                "org.lantevik.oronbox", "com.mi.health", "com.xiaomi.wearable"));
                        break;
                }
                break;
        }
    }

    /**
     * Uses the given list as is and starts from its first entry.
     */
    public PackageCandidates(final ArrayList values) {
        index = 0;
        packages = values;
    }
}
