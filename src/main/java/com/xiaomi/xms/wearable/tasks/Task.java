/*
 * Abstract handle on an asynchronous result. Callers attach success or failure listeners,
 * optionally with an executor. They can also check whether the task is complete, successful or
 * canceled, and read its result or exception.
 */
package com.xiaomi.xms.wearable.tasks;

import java.util.concurrent.Executor;

/**
 * The result of an asynchronous wearable call. Listeners added without an executor run on the main
 * thread.
 */
public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    public abstract TResult getResult();

    /**
     * Generic on the throwable type, so a caller can declare which checked exception this overload
     * may throw.
     */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    public abstract Exception getException();
}
