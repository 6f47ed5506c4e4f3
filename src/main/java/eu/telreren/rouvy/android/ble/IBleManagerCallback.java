/*
 * Events the BLE bridge reports: adapter state, scan discoveries and failures, connection and
 * disconnection, services and characteristic results, errors and logs. Connection outcomes carry
 * an error string that equals NO_ERROR on success, and the numeric constants are error codes
 * raised by the bridge itself.
 */
package eu.telreren.rouvy.android.ble;

import eu.telreren.rouvy.android.common.IOnLog;

public interface IBleManagerCallback extends IOnLog  {

    String NO_ERROR = "";
    String NO_DATA = "";

    // Surrogate BLE error codes for issues in the bridges.
    int SCAN_FAILED_TIMEOUT = 65537;

    String CHARACTERISTIC_SUBSCRIBE_FAILED_MESSAGE = "Characteristic subscribe failed";

    String CHARACTERISTIC_WRITE_FAILED_MESSAGE = "Characteristic write failed";

    String CHARACTERISTIC_READ_FAILED_MESSAGE = "Characteristic read failed";

    String CHARACTERISTIC_NOT_FOUND_MESSAGE = "Characteristic not found on device";
    int CHARACTERISTIC_NOT_FOUND = 65538;

    int CHARACTERISTIC_WRITE_NO_DATA = 65539;

    void onAdapterStateChanged(int state);

    void onScanFailed(int errorCode);

    /**
     * services are UUIDs joined by '|', manufacturerData is Base64 entries joined by '|', and data
     * is the raw advertisement in Base64.
     */
    void onPeripheralDiscovered(
            String deviceAddress,
            int rssi,
            boolean isConnectable,
            String services,
            String manufacturerData,
            String data);

    /**
     * error is NO_ERROR on success and ProtocolFactory.error2string text otherwise.
     */
    void onPeripheralConnected(String deviceAddress, String error);

    void onPeripheralDisconnected(String deviceAddress);

    void onServicesDiscovered(String deviceAddress, String service);

    void onCharacteristicRead(String deviceAddress, String serviceAddress, String characteristicAddress, String characteristic);

    void onCharacteristicSubscribed(String deviceAddress, String serviceAddress, String characteristicAddress);

    void onCharacteristicWrote(String deviceAddress, String serviceAddress, String characteristicAddress, String platformCode);

    void onError(String event, String error, int errorCode);

    @Override
    void onLog(int level, String message);
}
