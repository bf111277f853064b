/*
 * Deferred remote call. The constructor captures the client, node id, payload and task, and invoke
 * later hands them, with the service interface, to NotifyApi.dispatchSendNotify.
 */
package com.xiaomi.xms.wearable.auth;

import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.notify.NotificationData;
import com.xiaomi.xms.wearable.notify.NotifyApi;

import org.lantevik.oronbox.xms.internal.RemoteCall;
import org.lantevik.oronbox.xms.internal.TaskImpl;

/**
 * Remote call chosen by kind. Kind 4, the only kind built, sends a notification through NotifyApi.
 */
public final class ApiCallTask implements RemoteCall {
    public final int kind;
    public final Object client;
    public final String nodeId;
    public final Object data;
    public final TaskImpl task;

    public ApiCallTask(Object client, String nodeId, Object data, TaskImpl task, int kind) {
        this.kind = kind;
        this.client = client;
        this.nodeId = nodeId;
        this.data = data;
        this.task = task;
    }

    @Override
    public final void invoke(IWearableInterface wearableInterface) throws RemoteException {
        // Casts client to NotifyApi and data to NotificationData whatever the kind. A value of
        // another type fails with ClassCastException when invoked, not when constructed.
        NotifyApi.dispatchSendNotify((NotifyApi) this.client, this.nodeId, (NotificationData) this.data, this.task, wearableInterface);
    }
}
