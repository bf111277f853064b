/*
 * Base for the wearable client classes. Each constructor gets the single process-wide
 * WearableConnectionManager, creating it on first use. Static helpers create a TaskImpl, wrap a
 * RemoteCall and its task as an Operation, and turn a service Status into an Exception.
 */
package org.lantevik.oronbox.xms.internal;

import android.content.Context;

import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.exception.ExceptionUtil;

public abstract class BaseClient {

    protected final WearableConnectionManager connectionManager;

    public BaseClient(final Context context) {
        if (context == null)
            throw new NullPointerException("context");

        // Only the application context reaches the shared static manager, so the manager keeps no
        // reference to the caller's own context.
        Context applicationContext = context.getApplicationContext();
        // Double-checked locking on the volatile instance field: only the first caller holding the
        // class lock builds the manager, and that constructor starts binding at once.
        WearableConnectionManager instance = WearableConnectionManager.instance;
        if (instance == null) {
            synchronized (WearableConnectionManager.class) {
                instance = WearableConnectionManager.instance;
                if (instance == null) {
                    instance = new WearableConnectionManager(applicationContext.getApplicationContext());
                    WearableConnectionManager.instance = instance;
                }
            }
        }
        this.connectionManager = instance;
    }

    public static <T> TaskImpl task() {
        return new TaskImpl();
    }

    public static Operation operation(RemoteCall remoteCall, TaskImpl task) {
        return new WearableOperation(remoteCall, task);
    }

    /**
     * Falls back to defaultMessage when status is null or when the library maps the status to no
     * exception.
     */
    public static Exception statusError(final Status status, final String defaultMessage) {
        if (status == null) {
            return new Exception(defaultMessage);
        }

        Exception exception = ExceptionUtil.convertStatusToException(status);
        if (exception != null) {
            return exception;
        }

        return new Exception(defaultMessage);
    }
}
