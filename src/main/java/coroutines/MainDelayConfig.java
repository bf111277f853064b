/*
 * Reads the kotlinx.coroutines.main.delay system property once, at class load, to choose between
 * the default delay and one tied to the main dispatcher.
 */
package coroutines;

import dispatcher.MainDispatcher;
import internal.MainDispatcherHolder;
import internal.SystemProps;
import scheduler.Scheduler;

public abstract class MainDelayConfig {
    public static final int UNSET;

    static {
        UNSET = 0;
        DefaultDelay delay;
        int configValue = SystemProps.CONFIG_VALUE;
        String str = null;
        try {
            // If reading properties is forbidden, the exception is swallowed and str stays null,
            // which selects the default.
            str = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
        }
        // Only "true", in any case, picks the main-dispatcher path; a missing property or any
        // other text keeps the default.
        boolean useDefaultDelay = str != null ? !Boolean.parseBoolean(str) : true;
        if (useDefaultDelay) {
            delay = DefaultDelay.INSTANCE;
        } else {
            Scheduler defaultScheduler = DefaultDispatchers.DEFAULT;
            MainDispatcher mainDispatcher = MainDispatcherHolder.DISPATCHER;
            MainDispatcher linkedDispatcher = mainDispatcher != null ? mainDispatcher.linked : null;
            // With no main dispatcher present, the default delay is used here too.
            if (mainDispatcher == null) {
                delay = DefaultDelay.INSTANCE;
            }
        }
    }
}
