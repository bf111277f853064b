/*
 * Remote call object carrying a node id, a task and a target whose type depends on kind. invoke
 * dispatches by kind to MessageApi.callSendMessage, NodeApi.callIsWearAppInstalled or
 * NodeApi.callQuery, passing the task on. MessageApi builds kind 0 with a byte[] payload. NodeApi
 * builds kind 1 through the three-argument constructor and kind 2 with a DataItem.
 */
package com.xiaomi.xms.wearable.message;

import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.NodeApi;

import org.lantevik.oronbox.xms.internal.RemoteCall;
import org.lantevik.oronbox.xms.internal.TaskImpl;

/**
 * Remote call in which kind selects the operation, and the expected type of target changes with
 * kind.
 */
public final class NodeRemoteCall implements RemoteCall {
    // Selects the call: 0 sends a message, 1 and up go to NodeApi.
    public final int kind;
    /**
     * A payload, a NodeApi or a DataItem depending on kind; typed Object so one class covers all
     * three.
     */
    public final Object target;
    public final String nodeId;
    public final TaskImpl task;

    /**
     * Always builds kind 1, which calls NodeApi.callIsWearAppInstalled for the given node id.
     */
    public NodeRemoteCall(NodeApi nodeApi, String str, TaskImpl taskImpl) {
        this.kind = 1;
        this.target = nodeApi;
        this.nodeId = str;
        this.task = taskImpl;
    }

    @Override // org.lantevik.oronbox.xms.internal.RemoteCall
    public final void invoke(IWearableInterface iWearableInterface) throws RemoteException {
        // Kind 0 needs a byte[] payload as target, kind 1 a NodeApi, and any other kind a
        // DataItem. A mismatched type throws ClassCastException only when invoked.
        switch (this.kind) {
            case 0:
                MessageApi.callSendMessage(this.nodeId, (byte[]) this.target, this.task, iWearableInterface);
                return;
            case 1:
                NodeApi.callIsWearAppInstalled((NodeApi) this.target, this.nodeId, this.task, iWearableInterface);
                return;
            default:
                NodeApi.callQuery(this.nodeId, (DataItem) this.target, this.task, iWearableInterface);
                return;
        }
    }

    /**
     * General constructor. The caller picks the kind and must pass the target type invoke expects
     * for it, e.g. kind 2 with a DataItem, as NodeApi.query does.
     */
    public NodeRemoteCall(String str, Object obj, TaskImpl taskImpl, int i) {
        this.kind = i;
        this.nodeId = str;
        this.target = obj;
        this.task = taskImpl;
    }
}
