// Stand-in for the universal_ble Flutter plugin's peripheral holder (the plugin is not served here):
// holds the GATT server, or null when none is open.
package app.channel.reply;

import android.bluetooth.BluetoothGattServer;

public class GattServerHolder {
    public BluetoothGattServer gattServer;
}
