/*
 * Callback that receives a successful Task's result, typed as the task's TResult.
 */
package com.xiaomi.xms.wearable.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
