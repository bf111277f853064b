/*
 * Receives the platform's binding callbacks for the manager's service connection. A new binder is
 * accepted only if it matches the bind attempt in progress; it then becomes pendingWearable and is
 * asked for its connected nodes. At the same time a SocketWriteTask is scheduled 3 seconds out.
 * NodesCallback and the failure path here settle the shared done flag. A dead binding or a
 * disconnect goes to onDisconnected, and a null binding goes to resetConnection.
 */
package org.lantevik.oronbox.xms.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.channel.SocketWriteTask;

import com.xiaomi.xms.wearable.IWearableInterface;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WearableServiceConnection implements ServiceConnection {
    public final WearableConnectionManager manager;

    public WearableServiceConnection(final WearableConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onBindingDied(final ComponentName name) {
        manager.onDisconnected(name.getPackageName());
    }

    @Override
    public final void onNullBinding(final ComponentName name) {
        final String packageName = name.getPackageName();
        manager.resetConnection(packageName, null);
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        IWearableInterface wearableInterface = IWearableInterface.Stub.asInterface(service);
        final String packageName = name.getPackageName();

        synchronized (this.manager.stateLock) {
            // Callbacks for a package other than the one being bound, or arriving after the
            // attempt was reset, are ignored.
            if (!this.manager.connecting || !packageName.equals(this.manager.targetPackage))
                return;

            this.manager.connecting = false;
            this.manager.pendingWearable = wearableInterface;
            this.manager.connectedPackage = packageName;
        }

        // done is handed both to the scheduled task and to NodesCallback; timeoutFuture is stored
        // on the manager so that any reset cancels it.
        final AtomicBoolean done = new AtomicBoolean();
        final ScheduledFuture timeoutFuture = TaskExecutors.scheduler
                .schedule(new SocketWriteTask(this.manager, done, packageName, wearableInterface, 2), 3L, TimeUnit.SECONDS);

        synchronized (this.manager.stateLock) {
            // The lock was released while scheduling. If a reset or disconnect has replaced
            // pendingWearable meanwhile, the scheduled task is cancelled and nothing more is done.
            if (manager.pendingWearable != wearableInterface) {
                timeoutFuture.cancel(false);
                return;
            }
            this.manager.timeoutFuture = timeoutFuture;
        }

        try {
            final NodesCallback callback = new NodesCallback(this.manager, done, timeoutFuture, packageName, wearableInterface);
            wearableInterface.getConnectedNodes(callback);
        } catch (final RemoteException | RuntimeException ignored) {
            if (done.compareAndSet(false, true)) {
                timeoutFuture.cancel(false);
                this.manager.resetConnection(packageName, wearableInterface);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.manager.onDisconnected(name.getPackageName());
    }
}
