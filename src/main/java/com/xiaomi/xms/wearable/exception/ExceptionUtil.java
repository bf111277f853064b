/*
 * Static-only helper that turns a Status into an optional Exception; the private constructor
 * blocks instantiation.
 */
package com.xiaomi.xms.wearable.exception;

import com.xiaomi.xms.wearable.Status;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /**
     * A successful status converts to null, any other to an Exception naming its code and message.
     */
    public static Exception convertStatusToException(Status status) {
        // status must not be null, since isSuccess is called on it directly.
        if (status.isSuccess()) {
            return null;
        }
        return new Exception("status " + status.statusCode + ": " + status.statusMessage);
    }
}
