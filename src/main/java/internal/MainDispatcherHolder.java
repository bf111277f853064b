/*
 * Holds one process-wide MainDispatcher instance, created when this class first loads.
 */
package internal;

import dispatcher.MainDispatcher;

public final class MainDispatcherHolder {
    public static final MainDispatcher DISPATCHER = new MainDispatcher();

    private MainDispatcherHolder() {}
}
