/*
 * Tests the spp method channel against Robolectric's Bluetooth shadows: permission checks,
 * scanning with bonded and discovered devices, timeout handling, connecting by service UUID or by
 * fallback RFCOMM channels, sending bytes and disconnecting. Each test builds a fresh MainActivity
 * and calls the channel through call, which builds the argument map from key and value pairs.
 * connect and send can answer after the call returns, so await idles the main looper in a bounded
 * loop until the answer arrives. RefusingChannels replaces createRfcommSocket in one test to
 * record the channels tried and make each fail.
 */
package org.lantevik.oronbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import app.channel.ScanTimeoutTask;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The spp channel under Robolectric's Bluetooth shadows, with the test playing the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class SppChannelTest {
  private static final String SPP = "org.lantevik.oronbox/spp";
  private static final String WATCH = "00:11:22:33:44:55";
  private static final String BAND = "66:77:88:99:AA:BB";
  /**
   * The standard Serial Port Profile UUID, used both to create the shadow socket ahead of time and
   * as the serviceUuid argument.
   */
  private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
  private static final String SCAN = "android.permission.BLUETOOTH_SCAN";
  private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";

  private MainActivity activity;
  private DartExecutor dart;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
  }

  /**
   * With no pairs the channel still gets an empty map, not null.
   */
  private DartExecutor.Answer call(String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      args.put((String) keyValues[i], keyValues[i + 1]);
    }
    return dart.invokeMethod(SPP, method, args);
  }

  // Waits, within bounds, for an answer that a background thread posts to the main looper.
  private static DartExecutor.Answer await(DartExecutor.Answer answer) throws InterruptedException {
    // At most 500 rounds of 10 ms, about five seconds, before failing with no answer.
    for (int i = 0; i < 500 && !answer.answered; i++) {
      Thread.sleep(10);
      // Idling runs what the background thread posted to the main looper, including the answer.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("no answer", answer.answered);
    return answer;
  }

  private void grant(String... permissions) {
    shadowOf(activity.getApplication()).grantPermissions(permissions);
  }

  @Test
  public void missingPermissionFailsAndRequestsIt() {
    // Without either permission the call fails and asks for both SCAN and CONNECT under
    // REQUEST_BLUETOOTH.
    assertEquals("MISSING_PERMISSION", call("startScan").errorCode);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(MainActivity.REQUEST_BLUETOOTH, request.requestCode);
    assertArrayEquals(new String[] {SCAN, CONNECT}, request.requestedPermissions);

    // SCAN alone is not enough: scan and connect both still report MISSING_PERMISSION.
    grant(SCAN);
    assertEquals("MISSING_PERMISSION", call("startScan").errorCode);
    assertEquals("MISSING_PERMISSION", call("connect", "addr", WATCH).errorCode);
  }

  @Test
  public void noAdapterFailsScanAndConnect() throws InterruptedException {
    grant(SCAN, CONNECT);
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertEquals("ADAPTER_UNAVAILABLE", call("startScan").errorCode);
    // connect is awaited, since its answer can come after the call returns.
    assertEquals("ADAPTER_UNAVAILABLE", await(call("connect", "addr", WATCH)).errorCode);
  }

  @Test
  public void scanListsBondedThenFoundDevicesUntilStopped() {
    grant(SCAN, CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice watch = adapter.getRemoteDevice(WATCH);
    shadowOf(watch).setName("Watch");
    // The watch is bonded and in the adapter's bonded set, so the scan lists it before discovery
    // finds anything.
    shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
    shadowOf(adapter).setBondedDevices(Set.of(watch));
    BluetoothDevice band = adapter.getRemoteDevice(BAND);
    // The band is known only through the found broadcast, so it is listed as not bonded.
    shadowOf(band).setName("Band");

    DartExecutor.Answer started = call("startScan");
    assertTrue(started.answered);
    assertNull(started.errorCode);
    assertTrue(adapter.isDiscovering());
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, band));
    // Found again by discovery, the bonded watch stays listed once.
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
    // Discovery ending on its own starts again while the scan runs.
    adapter.cancelDiscovery();
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    // Idling lets the receiver restart discovery after the finished broadcast.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(adapter.isDiscovering());

    // The pending timeout is read now, since stopScan must remove it from mainHandler.
    ScanTimeoutTask timeout = activity.scanTimeout;
    List<Map<String, Object>> expected = List.of(
        Map.of("addr", WATCH, "name", "Watch", "bonded", true),
        Map.of("addr", BAND, "name", "Band", "bonded", false));
    // stopScan answers the list, bonded watch first, each entry with addr, name and bonded.
    assertEquals(expected, call("stopScan").value);
    assertFalse(adapter.isDiscovering());
    assertFalse(activity.mainHandler.hasCallbacks(timeout));
    // The receiver is gone: a later find is not listed.
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("12:34:56:78:9A:BC")));
    shadowOf(Looper.getMainLooper()).idle();
    // A second stopScan still answers the same two devices, without the one found after the first
    // stop.
    assertEquals(expected, call("stopScan").value);
  }

  @Test
  public void staleTimeoutLeavesNewerScanRunning() {
    grant(SCAN, CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    call("startScan", "timeoutMs", 1000);
    // The first scan's timeout is kept before the second startScan replaces activity.scanTimeout.
    ScanTimeoutTask stale = activity.scanTimeout;
    call("startScan", "timeoutMs", 5000);
    // Running the old timeout late must not stop the newer scan.
    stale.run();
    assertTrue(adapter.isDiscovering());
    // Advancing the clock 5000 ms fires the newer timeout, which stops discovery and drops the
    // receiver.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    assertFalse(adapter.isDiscovering());
    assertNull(activity.discoveryReceiver);
  }

  @Test
  public void connectByUuidThenSendWritesToSocketUntilDisconnected() throws Exception {
    grant(SCAN, CONNECT);
    BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH);
    shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
    shadowOf(watch).setCreatedBond(true);
    // The socket is made first so the test can read its output sink; the test relies on the shadow
    // handing connect this same socket for the UUID.
    BluetoothSocket socket = watch.createRfcommSocketToServiceRecord(SERIAL);

    DartExecutor.Answer connected = await(call("connect", "addr", WATCH, "serviceUuid", SERIAL.toString(),
        "fallbackChannels", List.of(), "removeBond", true));
    assertNull(connected.errorMessage, connected.errorCode);
    assertEquals(BluetoothDevice.BOND_NONE, watch.getBondState());

    byte[] data = {1, 2, 3, 42};
    DartExecutor.Answer sent = await(call("send", "data", data));
    assertNull(sent.errorMessage, sent.errorCode);
    byte[] received = new byte[data.length];
    // The bytes sent come out unchanged and in order on the socket's output sink.
    new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(received);
    assertArrayEquals(data, received);
    // A write that fails answers SEND_FAILED with its message.
    shadowOf(socket).getOutputStreamSink().close();
    DartExecutor.Answer failed = await(call("send", "data", data));
    assertEquals("SEND_FAILED", failed.errorCode);
    // The message is the text of the IOException from the closed pipe.
    assertEquals("Pipe closed", failed.errorMessage);

    assertTrue(call("disconnect").answered);
    // disconnect closes the socket.
    assertFalse(socket.isConnected());
  }

  @Test
  public void connectOvertakenByDisconnectIsCancelled() throws Exception {
    grant(SCAN, CONNECT);
    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH)
        .createRfcommSocketToServiceRecord(SERIAL);
    // connect is not awaited before disconnect, so disconnect overtakes it and the pending connect
    // answers CONNECT_CANCELLED.
    DartExecutor.Answer connect = call("connect", "addr", WATCH, "serviceUuid", SERIAL.toString(),
        "fallbackChannels", List.of());
    assertTrue(call("disconnect").answered);
    assertEquals("CONNECT_CANCELLED", await(connect).errorCode);
    assertFalse(socket.isConnected());
    // No socket is kept after the cancelled connect.
    assertNull(activity.sppSocket);
  }

  @Test
  public void invalidArgumentsAndSendWithoutConnection() {
    // No permissions are granted here, so these argument checks answer before any permission
    // check; send with data but no connection gives NOT_CONNECTED.
    assertEquals("INVALID_ARGUMENT", call("send").errorCode);
    assertEquals("INVALID_ARGUMENT", call("connect", "addr", "  ").errorCode);
    assertEquals("NOT_CONNECTED", call("send", "data", new byte[] {1}).errorCode);
  }

  @Test
  @Config(shadows = RefusingChannels.class)
  public void fallbackChannelsAreFilteredAndTriedInOrder() throws InterruptedException {
    grant(SCAN, CONNECT);
    RefusingChannels.tried.clear();
    // From 5, 40, 5, 1, 0 only 5 and 1 are tried, in that order: the repeat of 5 and the values 40
    // and 0 are dropped, and without serviceUuid these channels are the only route.
    DartExecutor.Answer answer = await(call("connect", "addr", WATCH, "fallbackChannels", List.of(5, 40, 5, 1, 0)));
    assertEquals(List.of(5, 1), RefusingChannels.tried);
    assertEquals("CONNECT_FAILED", answer.errorCode);
    // The answer carries the failure message of the last channel tried.
    assertEquals("channel 1 refused", answer.errorMessage);
  }

  /** Records each RFCOMM channel asked for and gives a socket that fails to connect. */
  @Implements(BluetoothDevice.class)
  public static class RefusingChannels extends ShadowBluetoothDevice {
    /**
     * Static, so the test clears it before use.
     */
    static final List<Integer> tried = new ArrayList<>();

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
      tried.add(channel);
      BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
      // Each socket fails on connect with a message naming its channel.
      shadowOf(socket).setConnectException(new IOException("channel " + channel + " refused"));
      socket.close();
      return socket;
    }
  }
}
