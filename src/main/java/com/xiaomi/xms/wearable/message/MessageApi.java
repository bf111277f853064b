/*
 * Client for sending messages to nodes and receiving them. addListener records a listener in the
 * static map and queues a remote call that registers the single shared dispatcher; sendMessage
 * queues a remote call carrying the payload. Both go through connectionManager.performOperation,
 * and the service's answer reaches the task through a callback built by callback(). The listener
 * map is static, so replacing or clearing entries affects every MessageApi instance.
 */
package com.xiaomi.xms.wearable.message;

import android.content.Context;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.concurrent.ConcurrentHashMap;

import org.lantevik.oronbox.xms.internal.BaseClient;
import org.lantevik.oronbox.xms.internal.TaskImpl;

public class MessageApi extends BaseClient {
    /**
     * Listeners by node id. The service knows only the dispatcher, which hands each message to the
     * listener of the node it came from.
     */
    public static final ConcurrentHashMap listeners = new ConcurrentHashMap();

    public static final IMessageListener dispatcher = new IMessageListener.Stub() {
        @Override // com.xiaomi.xms.wearable.message.IMessageListener
        public void onMessageReceived(String nodeId, byte[] message) throws RemoteException {
            // A null node id skips the lookup, because ConcurrentHashMap.get throws on a null key.
            // A message from a node with no listener is dropped.
            IMessageListener listener = nodeId == null ? null : (IMessageListener) listeners.get(nodeId);
            if (listener != null) {
                listener.onMessageReceived(nodeId, message);
            }
        }
    };

    public MessageApi(Context context) {
        super(context);
    }

    /**
     * Registers the dispatcher with the service. The task completes when the service answers.
     */
    public static void callAddListener(String nodeId, TaskImpl task, IWearableInterface service) throws RemoteException {
        // One dispatcher is registered for all nodes; the per-node choice happens in the
        // dispatcher through the listeners map.
        service.registerMessageListener(dispatcher, callback(task, "add listener failed"));
    }

    public static void callSendMessage(String nodeId, byte[] message, TaskImpl task, IWearableInterface service) throws RemoteException {
        service.sendMessage(nodeId, message, callback(task, "send message failed"));
    }

    /**
     * Drops every listener added here. The dispatcher stays registered and delivers nothing.
     */
    public static void clearListeners() {
        listeners.clear();
    }

    // A null status counts as failure, so the task always completes with either a successful
    // Status or an error.
    private static IMessageCallback callback(final TaskImpl task, final String defaultMessage) {
        return new IMessageCallback.Stub() {
            @Override // com.xiaomi.xms.wearable.message.IMessageCallback
            public void onMessageSent(Status status) {
                if (status == null || !status.isSuccess()) {
                    task.setResult(null, BaseClient.statusError(status, defaultMessage));
                } else {
                    task.setResult(status, null);
                }
            }
        };
    }

    /**
     * Messages from nodeId reach listener, replacing an earlier listener of that node.
     */
    public Task<Status> addListener(String nodeId, IMessageListener listener) {
        TaskImpl task = BaseClient.task();
        // The listener is stored before the remote registration is queued, so it is already in
        // place when the dispatcher starts delivering. ConcurrentHashMap rejects a null nodeId or
        // listener with NullPointerException.
        listeners.put(nodeId, listener);
        // Kind 0 makes RemoteCallOrReply call callAddListener with this node id when invoked.
        connectionManager.performOperation(false, BaseClient.operation(new RemoteCallOrReply(nodeId, task, 0), task));
        return task;
    }

    public Task<Status> sendMessage(String nodeId, byte[] message) {
        TaskImpl task = BaseClient.task();
        // Kind 0 makes NodeRemoteCall treat the byte[] as its target and route to callSendMessage.
        connectionManager.performOperation(false, BaseClient.operation(new NodeRemoteCall(nodeId, message, task, 0), task));
        return task;
    }
}
