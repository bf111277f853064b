/*
 * Runs the work the wearable service does once a caller's package is known, chosen by kind and
 * three untyped slots whose meaning changes with the kind. Kind 0 receives the verification
 * outcome and passes either the package name or a signature-failure status to one of two
 * continuations. The other kinds receive that package name and use it to key listener entries in
 * the service's dataListeners and messageListeners maps, or to tag an outgoing message.
 */
package app.channel;

import android.os.RemoteException;
import android.util.Log;

import app.collectionsupport.MapFactory;
import app.core.KeyValue;
import app.core.NoValue;
import app.function.UnaryFunction;
import app.runtime.ObjectChecks;

import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.IDataListener;

import java.util.concurrent.ConcurrentHashMap;

import org.lantevik.oronbox.OronBoxWearableService;

/**
 * Callback run with the calling package. Kind 0 handles the caller verification result,
 * 1 registers a data listener, 2 registers a message listener, 3 sends a message.
 */
public final class WearableCallbackTask implements UnaryFunction {
  public final int kind;
  /**
   * Slot contents depend on kind, as the casts in resume show; a mismatch throws
   * ClassCastException there, not at construction.
   */
  public final Object first;
  public final Object second;
  public final Object third;

  /**
   * Builds a kind 3 task, filling the slots as node id, payload bytes and result callback.
   */
  public WearableCallbackTask(String nodeId, byte[] bytes, OronBoxWearableService service, IMessageCallback callback) {
    kind = 3;
    this.first = nodeId;
    this.second = bytes;
    this.third = callback;
  }

  public WearableCallbackTask(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final Object resume(Object object) {
    NoValue noValue = NoValue.INSTANCE;
    switch (kind) {
      case 0: {
        String packageName = (String) first;
        UnaryFunction onAllowed = (UnaryFunction) second;
        UnaryFunction onRejected = (UnaryFunction) third;
        Boolean allowed = Boolean.TRUE;
        Log.d("OronBoxXmsService",
            "caller verification package=" + packageName + " allowed=" + ObjectChecks.areEqual(object, allowed));
        // Only an object equal to Boolean.TRUE counts as allowed; null, FALSE or any other value
        // takes the rejection path.
        if (ObjectChecks.areEqual(object, allowed)) {
          onAllowed.resume(packageName);
        } else {
          Status status = Status.RESULT_SIGNATURE_VERIFY_FAILED;
          onRejected.resume(status);
        }
        return noValue;
      }
      case 1: {
        OronBoxWearableService service = (OronBoxWearableService) first;
        DataItem dataItem = (DataItem) second;
        IDataListener iDataListener = (IDataListener) third;
        String packageName = (String) object;
        // The key joins package and data type, so each caller holds one listener per type and
        // registering again replaces the earlier one.
        service.dataListeners.put(packageName + ":" + dataItem.getType(), iDataListener);
        return noValue;
      }
      case 2: {
        IMessageListener listener = (IMessageListener) first;
        OronBoxWearableService service = (OronBoxWearableService) second;
        IMessageCallback callback = (IMessageCallback) third;
        String packageName = (String) object;
        MessageRegistration entry = new MessageRegistration(packageName, listener);
        ConcurrentHashMap listeners = service.messageListeners;
        // Inserted before linking; on failure the two-argument remove deletes the entry only if it
        // is still this registration, leaving a newer one from another call in place.
        listeners.put(packageName, entry);
        try {
          // A RemoteException here means the listener's binder is already dead, so the
          // registration is undone and DISCONNECTED is reported.
          listener.asBinder().linkToDeath(new ListenerDeathRecipient(service, packageName, entry), 0);
          Log.d("OronBoxXmsService", "message listener registered package=".concat(packageName));
          if (callback != null) {
            callback.onMessageSent(Status.RESULT_SUCCESS);
          }
        } catch (RemoteException e) {
          listeners.remove(packageName, entry);
          if (callback != null) {
            callback.onMessageSent(Status.RESULT_DISCONNECTED);
          }
        }
        return noValue;
      }
      default: {
        String nodeId = (String) first;
        byte[] bytes = (byte[]) second;
        IMessageCallback callback = (IMessageCallback) third;
        String packageName = (String) object;
        Log.d("OronBoxXmsService",
            "sendMessage caller=" + packageName + " node=" + nodeId + " bytes=" + (bytes != null ? bytes.length : 0));
        KeyValue packageEntry = new KeyValue("packageName", packageName);
        // A null array is sent as an empty payload, matching the length 0 logged above.
        byte[] payload = bytes == null ? new byte[0] : bytes;
        // Both MessageSentCallback instances wrap the same callback and differ only in kind.
        OronBoxWearableService.invokeMethod("sendMessage", MapFactory.mapOf(packageEntry, new KeyValue("payload", payload)),
            new MessageSentCallback(callback, 1), new MessageSentCallback(callback, 2));
        return noValue;
      }
    }
  }
}
