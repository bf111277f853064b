/*
 * Keeps a Bluetooth scan running for MainActivity by turning discovery broadcasts into calls. The
 * loop ends when activity.discoveryReceiver points elsewhere: after that, a late
 * DISCOVERY_FINISHED from this receiver no longer restarts discovery.
 */
package app.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.lantevik.oronbox.MainActivity;

/**
 * Adds each device discovery finds, and starts discovery again when it finishes while this is still
 * the scan's receiver.
 */
public final class DiscoveryReceiver extends BroadcastReceiver {
  public final MainActivity activity;
  public final BluetoothAdapter adapter;

  public DiscoveryReceiver(MainActivity activity, BluetoothAdapter adapter) {
    this.activity = activity;
    this.adapter = adapter;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
      // The extra can be absent, so a null device is dropped instead of being passed to addDevice.
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (device != null) {
        activity.addDevice(device);
      }
    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && activity.discoveryReceiver == this) {
      adapter.startDiscovery();
    }
  }
}
