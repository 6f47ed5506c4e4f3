/*
 * Callback for a device's completed connection. BleManager uses it to free its connect slot and
 * start the next connection.
 */
package eu.telreren.rouvy.android.ble;

import android.bluetooth.BluetoothDevice;

public interface IBleDeviceConnectedCallback {
    void onPeripheralConnected(BluetoothDevice device);
}
