/*
 * Callback that receives the exception a failed Task reports.
 */
package com.xiaomi.xms.wearable.tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
