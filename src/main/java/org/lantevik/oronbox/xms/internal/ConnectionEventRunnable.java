/*
 * Delivers one connection event to one listener when run; the manager posts these to the main
 * thread so that listeners are called there.
 */
package org.lantevik.oronbox.xms.internal;

import com.xiaomi.xms.wearable.service.OnServiceConnectionListener;

public final class ConnectionEventRunnable implements Runnable {
    public final int eventType;
    public final OnServiceConnectionListener listener;

    public ConnectionEventRunnable(final OnServiceConnectionListener listener, final int eventType) {
        this.eventType = eventType;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Event 0 calls onServiceConnected; any other value, such as the 1 the manager uses, calls
        // onServiceDisconnected.
        switch (this.eventType) {
            case 0:
                this.listener.onServiceConnected();
                break;
            default:
                this.listener.onServiceDisconnected();
                break;
        }
    }
}
