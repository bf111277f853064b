/*
 * Pairs a success or failure listener with the executor it runs on, and at completion decides
 * whether that listener matches the task's outcome.
 */
package org.lantevik.oronbox.xms.internal;

import tasks.ListenerCallTask;

import com.xiaomi.xms.wearable.tasks.OnFailureListener;
import com.xiaomi.xms.wearable.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public final class TaskListenerDispatch {
    public final Executor executor;

    /**
     * kind 0 marks a success listener; any other value, such as the 1 TaskImpl uses, marks a
     * failure listener.
     */
    public final int kind;

    public final Object listener;

    public TaskListenerDispatch(final Executor executor, final Object listener, final int kind) {
        this.kind = kind;
        this.executor = executor;
        this.listener = listener;
    }

    public final void dispatch(final TaskImpl task) {
        switch (this.kind) {
            case 0:
                final OnSuccessListener successListener = (OnSuccessListener) this.listener;
                // Successful tasks reach only success listeners and failed tasks reach only
                // failure listeners, so a listener of the other kind is skipped.
                if (task.isSuccessful()) {
                    executor.execute(new ListenerCallTask(successListener, 7, task));
                }
                break;
            default:
                final OnFailureListener failureListener = (OnFailureListener) this.listener;
                if (!task.isSuccessful()) {
                    executor.execute(new ListenerCallTask(failureListener, 6, task));
                }
                break;
        }
    }

}
