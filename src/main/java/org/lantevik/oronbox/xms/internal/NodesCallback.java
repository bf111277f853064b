/*
 * Handles the connected-nodes reply for a newly bound service and decides whether that binder
 * becomes the active connection. The done flag and timeout future are shared with
 * WearableServiceConnection. Whichever of failure, reply or the failure path there first sets done
 * is the one that acts. On success it promotes the pending binder under the manager's stateLock,
 * then notifies listeners on the main thread and hands the queued operations to the thread pool.
 */
package org.lantevik.oronbox.xms.internal;

import app.channel.SocketWriteTask;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NodesCallback extends INodeCallback.Stub {
    public final AtomicBoolean done;
    public final ScheduledFuture timeoutFuture;
    public final WearableConnectionManager manager;
    public final String packageName;
    public final IWearableInterface wearable;

    public NodesCallback(final WearableConnectionManager connectionManager,
                         final AtomicBoolean done,
                         final ScheduledFuture future,
                         final String packageName,
                         final IWearableInterface wearable) {
        this.manager = connectionManager;
        this.done = done;
        this.timeoutFuture = future;
        this.packageName = packageName;
        this.wearable = wearable;
    }

    @Override
    public final void onFailure(final Status status) {
        // compareAndSet lets only the first outcome act, so a callback that arrives after another
        // path claimed done returns without touching the manager.
        if (!this.done.compareAndSet(false, true))
            return;

        timeoutFuture.cancel(false);
        manager.resetConnection(packageName, wearable);
    }

    @Override
    public final void onNodesConnected(final List nodes) {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        timeoutFuture.cancel(false);
        // A reply with no nodes is handled like a failure, and the binder is dropped through
        // resetConnection.
        if (nodes == null || nodes.isEmpty()) {
            this.manager.resetConnection(this.packageName, this.wearable);
            return;
        }

        final ArrayList pending;

        synchronized (manager.stateLock) {
            // If a reset or disconnect has replaced pendingWearable in the meantime, this reply is
            // stale and is ignored.
            if (manager.pendingWearable != this.wearable)
                return;

            if (manager.timeoutFuture != null) {
                manager.timeoutFuture.cancel(false);
            }

            manager.timeoutFuture = null;
            manager.pendingWearable = null;
            manager.wearable = wearable;
            manager.connectedPackage = packageName;
            // The queue is copied and cleared inside the same lock that sets wearable, so any
            // operation submitted after this goes straight to the new binder in performOperation
            // and is not in this batch.
            pending = new ArrayList(manager.pendingOperations);
            manager.pendingOperations.clear();
        }

        // Listeners are notified outside the lock, each with event 0 (connected) on the main
        // executor.
        for (final OnServiceConnectionListener listener : (CopyOnWriteArrayList<OnServiceConnectionListener>) manager.listeners) {
            TaskExecutors.mainExecutor.execute(new ConnectionEventRunnable(listener, 0));
        }
        TaskExecutors.threadPool.execute(new SocketWriteTask(manager, pending, wearable, packageName, 3));
    }
}
