/*
 * Opens a Bluetooth RFCOMM socket off the main thread and hands it to MainActivity. The
 * constructor stamps the attempt from activity.connectionAttempt. run then tries each way of
 * connecting and records the latest failure in lastFailure. Every answer to result is posted to
 * activity.mainHandler, and the socket is stored only there, after the stamp is checked again, so
 * the check and the swap happen on one thread.
 */
package app.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.UUID;

import org.lantevik.oronbox.MainActivity;

/**
 * Connects the SPP socket on its own thread: by the service UUID when given, then by each fallback
 * RFCOMM channel in order. The socket is kept only if no newer connect or disconnect came since.
 */
public final class BluetoothConnectTask implements Runnable {
  public final MainActivity activity;
  public final String address;
  public final boolean removeBond;
  public final UUID uuid;
  /**
   * Raw list whose entries must each be a Number, since run casts every entry to read the channel.
   */
  public final List channels;
  public final MethodChannel.Result result;
  // Taken on the calling thread, so a disconnect made before this thread runs still supersedes it.
  private final long attempt;

  public BluetoothConnectTask(MainActivity activity, String address, boolean removeBond, UUID uuid, List channels,
      MethodChannel.Result result) {
    this.activity = activity;
    this.address = address;
    this.removeBond = removeBond;
    this.uuid = uuid;
    this.channels = channels;
    this.result = result;
    this.attempt = activity.connectionAttempt.incrementAndGet();
  }

  // The last way of connecting that failed; its message is answered when none works.
  private Exception lastFailure;

  @Override
  public final void run() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      answerError("ADAPTER_UNAVAILABLE", "BluetoothAdapter is unavailable");
      return;
    }
    BluetoothSocket socket = null;
    try {
      BluetoothDevice device = adapter.getRemoteDevice(address);
      adapter.cancelDiscovery();
      if (removeBond && device.getBondState() == BluetoothDevice.BOND_BONDED) {
        // removeBond is reached by reflection; if the lookup or the call fails, the outer catch
        // ends the task before any socket is tried.
        device.getClass().getMethod("removeBond").invoke(device);
      }
      if (uuid != null) {
        socket = tryConnect(device.createRfcommSocketToServiceRecord(uuid));
      }
      // Stops at the first connected socket. With no UUID and an empty list, nothing is tried and
      // lastFailure stays null, so the address-based message is answered.
      for (int i = 0; socket == null && i < channels.size(); i++) {
        int channel = ((Number) channels.get(i)).intValue();
        try {
          // Only InvocationTargetException is caught here; a NoSuchMethodException or
          // IllegalAccessException leaves the loop through the outer catch, and the remaining
          // channels are not tried.
          socket = tryConnect((BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, channel));
        } catch (InvocationTargetException e) {
          // A channel whose socket cannot be made is skipped like one that does not connect.
          lastFailure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
      }
    } catch (ReflectiveOperationException | IOException | RuntimeException e) {
      lastFailure = e;
    }
    if (socket == null) {
      String message = lastFailure != null ? lastFailure.getMessage() : null;
      answerError("CONNECT_FAILED", message != null ? message : "Unable to connect to " + address);
      return;
    }
    BluetoothSocket connected = socket;
    activity.mainHandler.post(() -> {
      // A newer connect or disconnect has raised the counter, so this socket is closed rather than
      // stored.
      if (activity.connectionAttempt.get() != attempt) {
        closeQuietly(connected);
        result.error("CONNECT_CANCELLED", "The connection attempt was superseded", null);
        return;
      }
      activity.closeSppConnection();
      activity.sppSocket = connected;
      result.success(null);
    });
  }

  // Connects socket, or closes it and gives null so the next way is tried.
  private BluetoothSocket tryConnect(BluetoothSocket socket) {
    try {
      // connect blocks until it succeeds or fails, which is why this work runs on its own thread.
      socket.connect();
      return socket;
    } catch (IOException e) {
      closeQuietly(socket);
      lastFailure = e;
      return null;
    }
  }

  private void answerError(String code, String message) {
    activity.mainHandler.post(() -> result.error(code, message, null));
  }

  private static void closeQuietly(BluetoothSocket socket) {
    try {
      socket.close();
    } catch (IOException ignored) {
      // Dropped either way.
    }
  }
}
