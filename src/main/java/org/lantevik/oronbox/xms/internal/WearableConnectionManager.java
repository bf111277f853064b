/*
 * Process-wide owner of the binding to the wearable service. bindNext walks PackageCandidates and
 * binds to one package's service at a time. WearableServiceConnection and NodesCallback then move
 * the bound binder from pendingWearable to wearable once it reports connected nodes. Operations
 * submitted before then wait in pendingOperations until a connection takes them or the candidates
 * run out. resetConnection and onDisconnected clear state, unbind and submit a BindNextTask;
 * stateLock guards all the shared fields.
 */
package org.lantevik.oronbox.xms.internal;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

public final class WearableConnectionManager {
    public static volatile WearableConnectionManager instance;

    /**
     * Guards the mutable fields below; resolveService, bindService and unbindService are called
     * outside it.
     */
    public final Object stateLock = new Object();

    public final Context context;

    /**
     * Operations waiting for a connection, in arrival order.
     */
    public final ArrayDeque pendingOperations = new ArrayDeque();

    /**
     * wearable is the binder performOperation uses; pendingWearable is a bound binder still
     * waiting for its nodes reply.
     */
    public IWearableInterface wearable;
    public IWearableInterface pendingWearable;
    /**
     * Records whether bindService succeeded, so that unbindService is only called after a
     * successful bind.
     */
    public boolean bound;
    /**
     * True from a bind attempt until onServiceConnected accepts a binder or a reset clears it;
     * targetPackage names the package of that attempt.
     */
    public boolean connecting;
    public String connectedPackage;
    public final PackageCandidates packageCandidates;
    /**
     * Pending timeout for the current nodes request; every path that ends the attempt cancels it.
     */
    public ScheduledFuture timeoutFuture;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final ServiceConnectedListenerStub serviceListener;
    public final WearableServiceConnection serviceConnection;
    public String targetPackage;

    public WearableConnectionManager(Context context) {
        this.serviceListener = new ServiceConnectedListenerStub();
        this.serviceConnection = new WearableServiceConnection(this);
        this.context = context;
        synchronized (this.stateLock) {
            this.packageCandidates = new PackageCandidates(0);
        }
        // Binding starts as soon as the manager is built, which is inside the first client
        // constructor.
        this.bindNext();
    }

    public final void bindNext() {
        final String pkg;
        synchronized (this.stateLock) {
            // Returns while a connection exists, is waiting for its nodes reply, or a bind is in
            // progress, so repeated calls start at most one attempt.
            if (this.wearable != null || this.pendingWearable != null || this.connecting)
                return;

            final PackageCandidates candidates = this.packageCandidates;
            final int index = candidates.index;
            List packages = candidates.packages;
            // Takes the next candidate and advances index; for example, with three packages and
            // index 3, pkg becomes null.
            if (index < packages.size()) {
                pkg = (String) packages.get(candidates.index++);
            } else {
                pkg = null;
            }

            // A null pkg covers both running out of candidates and a null entry. Queued operations
            // are then handed to a BindNextTask instead of staying queued.
            if (pkg == null) {
                if (!this.pendingOperations.isEmpty()) {
                    final ArrayList operations = new ArrayList(this.pendingOperations);
                    this.pendingOperations.clear();
                    TaskExecutors.threadPool.execute(new BindNextTask(7, operations));
                }
                return;
            }

            // Setting connecting inside the lock stops a concurrent bindNext from starting a
            // second bind.
            this.connecting = true;
            this.targetPackage = pkg;
        }

        final Intent serviceIntent = new Intent("com.xiaomi.wearable.XMS_WEARABLE_SERVICE").setPackage(pkg);

        // If nothing installed resolves the service intent, the attempt is ended through
        // resetConnection, which matches it by connecting and targetPackage.
        if (this.context.getPackageManager().resolveService(serviceIntent, 0) == null) {
            resetConnection(pkg, null);
            return;
        }

        boolean bound;
        try {
            // A SecurityException from bindService is treated the same as a refused bind.
            bound = this.context.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (final SecurityException e) {
            bound = false;
        }

        synchronized (this.stateLock) {
            this.bound = bound;
        }

        if (!bound) {
            resetConnection(pkg, null);
        }
    }

    /**
     * With a connection, the operation runs on the thread pool. Without one, bondRequired fails
     * the task at once with IllegalStateException; otherwise the operation is queued and bindNext
     * starts a bind if none is in progress.
     */
    public final void performOperation(boolean bondRequired, Operation operation) {
        final IWearableInterface wearable;
        synchronized (this.stateLock) {
            wearable = this.wearable;
            // Queuing happens under the same lock used to read wearable, so an operation cannot
            // miss the queue hand-off in NodesCallback.
            if (wearable == null && !bondRequired) {
                this.pendingOperations.add(operation);
            }
        }

        if (wearable != null) {
            TaskExecutors.threadPool
                    .execute(new app.channel.UrlResolveTask(this, wearable, operation, 7));
        } else if (bondRequired) {
            ((WearableOperation) operation).task.setResult(null, new IllegalStateException("not bond"));
        } else {
            bindNext();
        }
    }

    /**
     * A non-null wearableInterface reports a failed pending binder and must match pendingWearable.
     * A null one reports a failed bind attempt and must match connecting and targetPackage. Calls
     * that match neither return without touching newer state.
     */
    public final void resetConnection(final String packageName, final IWearableInterface wearableInterface) {
        boolean bound;
        synchronized (this.stateLock) {
            if (wearableInterface != null) {
                if (this.pendingWearable != wearableInterface) {
                    return;
                }
            } else if (!this.connecting || !packageName.equals(this.targetPackage)) {
                return;
            }

            if (this.timeoutFuture != null) {
                this.timeoutFuture.cancel(false);
            }

            this.timeoutFuture = null;
            this.pendingWearable = null;
            this.connecting = false;
            this.targetPackage = null;
            this.connectedPackage = null;
            // bound is read and cleared under lock, so racing resets call unbindService at most
            // once per bind.
            bound = this.bound;
            this.bound = false;
        }

        if (bound) {
            try {
                // An IllegalArgumentException from unbindService, which the platform throws for a
                // connection it does not know, is ignored.
                this.context.unbindService(this.serviceConnection);
            } catch (final IllegalArgumentException ignored) {
            }
        }

        TaskExecutors.threadPool.execute(new BindNextTask(8, this));
    }

    /**
     * Tears down any current connection. A null packageName, as passed by runOperation, always
     * applies; a named package is ignored when a different package is the connected one.
     */
    public final void onDisconnected(final String packageName) {
        final boolean disconnected;
        final boolean bound;

        synchronized (this.stateLock) {
            if (packageName != null && this.connectedPackage != null) { // if already connected to another package
                if (!packageName.equals(this.connectedPackage)) {
                    return;
                }
            }

            // Listeners hear of a disconnect only if a connection was established, not when a
            // pending binder is lost.
            disconnected = this.wearable != null; // a service was connected
            this.wearable = null;
            this.pendingWearable = null;
            this.connecting = false;
            this.targetPackage = null;
            this.connectedPackage = null;
            if (this.timeoutFuture != null) {
                this.timeoutFuture.cancel(false);
            }
            this.timeoutFuture = null;
            bound = this.bound;
            this.bound = false;
        }

        if (bound) {
            try {
                this.context.unbindService(this.serviceConnection);
            } catch (final IllegalArgumentException ignored) {}
        }

        if (disconnected) {
            // Each listener gets event 1 (disconnected) on the main thread.
            final Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                final OnServiceConnectionListener listener = (OnServiceConnectionListener) iterator.next();
                TaskExecutors.mainExecutor.execute(new ConnectionEventRunnable(listener, 1));
            }
        }

        TaskExecutors.threadPool.execute(new BindNextTask(8, this));
    }

    /**
     * A RemoteException fails the task and is treated as a dead binder, so the connection is torn
     * down; a RuntimeException fails only the task.
     */
    public final void runOperation(final IWearableInterface wearableInterface, final Operation operation) {
        try {
            ((WearableOperation) operation).remoteCall.invoke(wearableInterface);
        } catch (final RemoteException e) {
            ((WearableOperation) operation).task.setResult(null, e);
            this.onDisconnected(null);
        } catch (final RuntimeException e) {
            ((WearableOperation) operation).task.setResult(null, e);
        }
    }

}
