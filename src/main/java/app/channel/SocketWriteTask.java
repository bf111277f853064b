/*
 * One Runnable type that kind turns into three jobs, reading its four Object fields as different
 * types for each job. Kind 0 expects an activity, a socket, bytes and a result. Kind 2 expects a
 * WearableConnectionManager, an AtomicBoolean, a String and an IWearableInterface. Any other kind
 * expects a manager, a list of Operation and the interface in third, and never reads fourth.
 * Arguments that do not match the kind throw ClassCastException when run casts them.
 */
package app.channel;

import android.bluetooth.BluetoothSocket;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.xiaomi.xms.wearable.IWearableInterface;

import org.lantevik.oronbox.MainActivity;
import org.lantevik.oronbox.xms.internal.Operation;
import org.lantevik.oronbox.xms.internal.WearableConnectionManager;

/**
 * Kind 0 writes bytes to the SPP socket and answers on the main handler. Kind 2 is the 3-second
 * check timeout of a freshly bound service; kind 3 runs the operations queued while unconnected.
 */
public final class SocketWriteTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;

  public SocketWriteTask(Object first, Object second, Object third, Object fourth, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        MainActivity activity = (MainActivity) first;
        BluetoothSocket socket = (BluetoothSocket) second;
        byte[] data = (byte[]) third;
        MethodChannel.Result result = (MethodChannel.Result) fourth;
        try {
          OutputStream output = socket.getOutputStream();
          // The write runs on whatever thread runs this task; only the answer is posted to
          // mainHandler, where MethodChannel.Result is called.
          output.write(data);
          output.flush();
          activity.mainHandler.post(() -> result.success(null));
        } catch (IOException e) {
          activity.mainHandler.post(new ResultFailureTask(result, e, 1));
        }
        return;
      }
      case 2: {
        WearableConnectionManager manager = (WearableConnectionManager) first;
        // Only the first of the answer and this timeout acts.
        if (((AtomicBoolean) second).compareAndSet(false, true)) {
          manager.resetConnection((String) third, (IWearableInterface) fourth);
        }
        return;
      }
      default: {
        WearableConnectionManager manager = (WearableConnectionManager) first;
        IWearableInterface wearable = (IWearableInterface) third;
        // Operations run one after another in list order on this thread, and an exception from one
        // stops the rest.
        for (Object operation : (List) second) {
          manager.runOperation(wearable, (Operation) operation);
        }
        return;
      }
    }
  }
}
