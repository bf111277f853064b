/*
 * Executor that posts each runnable to its Handler, so the work runs on that handler's looper
 * thread; TaskExecutors gives it the main looper.
 */
package org.lantevik.oronbox.xms.internal;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final Handler handler;

    public MainThreadExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable runnable) {
        this.handler.post(runnable);
    }
}
