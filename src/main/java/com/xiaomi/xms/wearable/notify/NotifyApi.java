/*
 * Sends a title-and-message notification to a node through the wearable service and reports the
 * outcome through a Task. sendNotify builds the data and a task, hands an ApiCallTask to the
 * connection manager, and returns the task at once. The service call itself runs later through
 * dispatchSendNotify, which registers a callback Stub that completes that same task.
 */
package com.xiaomi.xms.wearable.notify;

import android.content.Context;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.IWearableInterface;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.auth.ApiCallTask;
import com.xiaomi.xms.wearable.tasks.Task;

import org.lantevik.oronbox.xms.internal.BaseClient;
import org.lantevik.oronbox.xms.internal.TaskImpl;

public class NotifyApi extends BaseClient {
    public NotifyApi(Context context) {
        super(context);
    }

    public static void dispatchSendNotify(NotifyApi notifyApi, String nodeId, NotificationData notifyData, TaskImpl task, IWearableInterface service) throws RemoteException {
        notifyApi.doSendNotify(nodeId, notifyData, task, service);
    }

    private void doSendNotify(String nodeId, NotificationData notifyData, final TaskImpl task, IWearableInterface service) throws RemoteException {
        service.sendNotify(nodeId, notifyData, new INotifyCallback.Stub() {
            @Override // com.xiaomi.xms.wearable.notify.INotifyCallback
            public void onResult(Status status) {
                // A null or unsuccessful status fails the task with an error built from it; only a
                // successful status becomes the task's result.
                if (status == null || !status.isSuccess()) {
                    task.setResult(null, BaseClient.statusError(status, "send notify failed"));
                } else {
                    task.setResult(status, null);
                }
            }
        });
    }

    public Task<Status> sendNotify(String nodeId, String title, String message) {
        TaskImpl task = BaseClient.task();
        NotificationData notifyData = new NotificationData();
        notifyData.setTitle(title);
        notifyData.setMessage(message);
        connectionManager.performOperation(false, BaseClient.operation(new ApiCallTask(this, nodeId, notifyData, task, 4), task));
        return task;
    }
}
