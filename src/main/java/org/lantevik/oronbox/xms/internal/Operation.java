/*
 * Marker type for submitted work; the manager casts every Operation to WearableOperation to run it
 * or fail it.
 */
package org.lantevik.oronbox.xms.internal;

public interface Operation {
}
