/*
 * Shared executors: mainExecutor posts listener callbacks to the main looper, threadPool runs
 * connection and operation work, and scheduler runs delayed tasks on one thread.
 */
package org.lantevik.oronbox.xms.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskExecutors {
    public static final ScheduledThreadPoolExecutor scheduler;
    public static final MainThreadExecutor mainExecutor;
    public static final ThreadPoolExecutor threadPool;

    static {
        final int cpuCount = Runtime.getRuntime().availableProcessors();
        mainExecutor = new MainThreadExecutor(new Handler(Looper.getMainLooper()));
        final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue();
        // With 4 processors the pool has 5 core threads and a maximum of 9. Because the
        // LinkedBlockingQueue is unbounded, extra work waits in the queue and the pool does not
        // grow past its core size.
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(cpuCount + 1,
                cpuCount * 2 + 1,
                1L,
                TimeUnit.SECONDS,
                queue
        );
        // Core threads also end after 1 second idle, so a quiet pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        threadPool = pool;
        scheduler = new ScheduledThreadPoolExecutor(1);
    }
}
