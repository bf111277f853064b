/*
 * Client for node queries: listing connected nodes, checking whether the wear app is installed on
 * a node, and querying a data item. Each public method makes a TaskImpl, wraps a kind-numbered
 * RemoteCallOrReply or NodeRemoteCall in an operation, and hands it to connectionManager. When
 * invoked, that call reaches a static entry point here, which issues the service request. A binder
 * callback then completes the task with either a result or a statusError.
 */
package com.xiaomi.xms.wearable.node;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.message.RemoteCallOrReply;
import com.xiaomi.xms.wearable.message.NodeRemoteCall;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.List;

import org.lantevik.oronbox.xms.internal.BaseClient;
import org.lantevik.oronbox.xms.internal.TaskImpl;

public class NodeApi extends BaseClient {
    public NodeApi(Context context) {
        super(context);
    }

    /**
     * Static entry points that forward to the private senders.
     */
    public static void callGetConnectedNodes(NodeApi nodeApi, TaskImpl task, IWearableInterface service) throws RemoteException {
        nodeApi.doGetConnectedNodes(task, service);
    }

    public static void callIsWearAppInstalled(NodeApi nodeApi, String nodeId, TaskImpl task, IWearableInterface service) throws RemoteException {
        nodeApi.doIsWearAppInstalled(nodeId, task, service);
    }

    /**
     * Needs no NodeApi instance, so NodeRemoteCall kind 2 can carry the DataItem as its target
     * instead.
     */
    public static void callQuery(String nodeId, DataItem item, final TaskImpl task, IWearableInterface service) throws RemoteException {
        service.query(nodeId, item, new IDataCallback.Stub() {
            @Override // com.xiaomi.xms.wearable.node.IDataCallback
            public void onResult(DataItem dataItem, Bundle status) {
                // The task's result is the Bundle; the DataItem echoed back is dropped.
                task.setResult(status, null);
            }

            @Override // com.xiaomi.xms.wearable.node.IDataCallback
            public void onFailure(Status status) {
                task.setResult(null, BaseClient.statusError(status, "query failed"));
            }
        });
    }

    private void doGetConnectedNodes(final TaskImpl task, IWearableInterface service) throws RemoteException {
        service.getConnectedNodes(new INodeCallback.Stub() {
            @Override // com.xiaomi.xms.wearable.node.INodeCallback
            public void onNodesConnected(List<Node> nodes) {
                // The service's list is passed through as is; an empty list is still a success.
                task.setResult(nodes, null);
            }

            @Override // com.xiaomi.xms.wearable.node.INodeCallback
            public void onFailure(Status status) {
                task.setResult(null, BaseClient.statusError(status, "get connected nodes failed"));
            }
        });
    }

    private void doIsWearAppInstalled(String nodeId, final TaskImpl task, IWearableInterface service) throws RemoteException {
        service.isWearAppInstalled(nodeId, new IWearAppInstalledCallback.Stub() {
            @Override // com.xiaomi.xms.wearable.node.IWearAppInstalledCallback
            public void onWearAppInstalled(boolean installed) {
                // Boxed with Boolean.valueOf to fit Task<Boolean>.
                task.setResult(Boolean.valueOf(installed), null);
            }

            @Override // com.xiaomi.xms.wearable.node.IWearAppInstalledCallback
            public void onFailure(Status status) {
                task.setResult(null, BaseClient.statusError(status, "is wear app installed failed"));
            }
        });
    }

    /**
     * Each call returns at once. Its task completes later, when the service answers.
     */
    public Task<List<Node>> getConnectedNodes() {
        TaskImpl task = BaseClient.task();
        // Kind 1 makes RemoteCallOrReply cast its target back to this NodeApi and call
        // callGetConnectedNodes.
        connectionManager.performOperation(false, BaseClient.operation(new RemoteCallOrReply(this, task, 1), task));
        return task;
    }

    public Task<Boolean> isWearAppInstalled(String nodeId) {
        TaskImpl task = BaseClient.task();
        // The three-argument constructor always sets kind 1, which routes to
        // callIsWearAppInstalled.
        connectionManager.performOperation(false, BaseClient.operation(new NodeRemoteCall(this, nodeId, task), task));
        return task;
    }

    /**
     * The result holds the item's value under its key, e.g. "battery_status" for type 5.
     */
    public Task<Bundle> query(String nodeId, DataItem item) {
        TaskImpl task = BaseClient.task();
        // Kind 2 reaches callQuery through NodeRemoteCall's default branch, with the item as
        // target.
        connectionManager.performOperation(false, BaseClient.operation(new NodeRemoteCall(nodeId, item, task, 2), task));
        return task;
    }
}
