/*
 * A one-shot Task that is completed once, through setResult, with either a result or an exception.
 * Listeners added before completion are stored under lock and dispatched when setResult runs.
 * Listeners added after completion are dispatched at once. The getters read state under the same
 * lock, and getResult throws a stored exception instead of returning.
 */
package org.lantevik.oronbox.xms.internal;

import com.xiaomi.xms.wearable.tasks.OnFailureListener;
import com.xiaomi.xms.wearable.tasks.OnSuccessListener;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class TaskImpl extends Task {
    /**
     * completed, result and exception change together only inside setResult, and all readers take
     * lock.
     */
    public boolean completed;
    public Object result;
    public Exception exception;
    public final Object lock = new Object();
    public final ArrayList listeners = new ArrayList();

    /**
     * The completed check and the add share one locked block, so a listener cannot fall between
     * setResult's copy of the list and be lost. Dispatch itself happens outside the lock.
     */
    public final void addListener(final TaskListenerDispatch dispatch) {
        boolean completed;
        synchronized (this.lock) {
           completed = this.completed;
           if (!completed) {
               this.listeners.add(dispatch);
           }
        }

        if (completed) {
            dispatch.dispatch(this);
        }
    }

    @Override
    public final Task addOnFailureListener(final Executor executor, final OnFailureListener failureListener) {
        addListener(new TaskListenerDispatch(executor, failureListener, 1));
        return this;
    }

    @Override
    public final Task addOnSuccessListener(final Executor executor, final OnSuccessListener successListener) {
        addListener(new TaskListenerDispatch(executor, successListener, 0));
        return this;
    }

    /**
     * Only the first call takes effect and returns true; later calls return false and change
     * nothing. For example, setResult(null, e) followed by setResult(x, null) leaves the task
     * failed with e. Listeners are copied and cleared inside the lock and dispatched outside it,
     * so listener code never runs while lock is held.
     */
    public final boolean setResult(final Object result, final Exception exception) {
        final ArrayList listeners;
        synchronized (this.lock) {
            if (!this.completed) {
                this.completed = true;
                this.result = result;
                this.exception = exception;
                listeners = new ArrayList(this.listeners);
                this.listeners.clear();
            } else {
                return false;
            }
        }

        for (int i = 0, n = listeners.size() ; i < n ; ++i) {
            ((TaskListenerDispatch) listeners.get(i)).dispatch(this);
        }
        return true;
    }

    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    /**
     * A stored exception of targetExceptionClass is thrown unchanged, even if it is checked; any
     * other stored exception is wrapped in a RuntimeException.
     */
    @Override
    public final Object getResult(final Class targetExceptionClass) {
        synchronized (this.lock) {
            if (targetExceptionClass.isInstance(this.exception)) {
                // rethrows the stored exception without declaring it
                throw TaskImpl.<RuntimeException>sneakyThrow((Throwable) targetExceptionClass.cast(this.exception));
            }

            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            }

            return this.result;
        }
    }

    @Override
    public final boolean isCanceled() {
        // Nothing here can cancel the task, so this is always false.
        return false;
    }

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.completed;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            // Success needs completion with no exception; a null result with no exception still
            // counts as success.
            return this.completed && this.exception == null;
        }
    }

    @Override
    public final Task addOnFailureListener(final OnFailureListener failureListener) {
        // Listeners added without an executor run on the main thread.
        addOnFailureListener(TaskExecutors.mainExecutor, failureListener);
        return this;
    }

    @Override
    public final Task addOnSuccessListener(final OnSuccessListener successListener) {
        addOnSuccessListener(TaskExecutors.mainExecutor, successListener);
        return this;
    }

    @Override
    public final Object getResult() {
        synchronized (this.lock) {
            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            }
            return this.result;
        }
    }

    /**
     * Casting to the inferred type T lets a checked Throwable leave with no throws clause; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
