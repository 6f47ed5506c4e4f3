/*
 * Bridges Android Bluetooth LE to a caller's IBleManagerCallback: it runs discovery scans,
 * connects peripherals one at a time, and forwards characteristic reads, subscriptions and writes
 * to BleDevice objects cached by address. Peripheral and scan events pass through a private
 * callback that filters them before the caller sees them; log messages and adapter state changes
 * are posted onto a handler prepared from the caller's callback. Connection requests go into a
 * queue with a single in-progress slot, and both are guarded by the queue's monitor. Devices the
 * system does not know yet are first located with a ConnectingScan. The request methods from
 * startScan through writeCharacteristic throw IllegalStateException once dispose has run.
 */
package eu.telreren.rouvy.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import eu.telreren.rouvy.android.common.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import static eu.telreren.rouvy.android.ble.ProtocolFactory.device2string;
import static eu.telreren.rouvy.android.ble.ProtocolFactory.error2string;
import static eu.telreren.rouvy.android.ble.ProtocolFactory.scanManufacturerData2string;
import static eu.telreren.rouvy.android.ble.ProtocolFactory.scanServices2string;
import static eu.telreren.rouvy.android.ble.ProtocolFactory.service2string;

public class BleManager implements IBleDeviceConnectedCallback {

    /**
     * Static and mutable, so it is shared by all instances. When true, each step logs through the
     * private callback, and logConnectedDevices queries the system only while it is set.
     */
    public static boolean DEBUG = false;
    public static final String TAG = BleManager.class.getName();

    public static final List<String> AllowedDevice = Arrays.asList("02:00:00:00:00:01");

    private final BluetoothAdapter mAdapter;
    private final Context mContext;

    /**
     * Discovery scan results are delivered on this handler. Log messages, adapter state changes
     * and scan-based connect failures are posted to it.
     */
    private final Handler mUnityMainThreadHandler;
    private final IBleManagerCallback mBleManagerCallback;

    /**
     * Set as the last step of dispose. checkDisposed throws while it is set, and a second dispose
     * returns early without doing anything.
     */
    private boolean isDisposed;

    private int mAdapterState;

    private final IntentFilter mAdapterStateChangedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    /**
     * The intent's extras are ignored. The current state is read back from the adapter through
     * getState and posted to the caller on the handler.
     */
    private final BroadcastReceiver mAdapterStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.runOnHandler(
                    mUnityMainThreadHandler,
                    () -> mBleManagerCallback.onAdapterStateChanged(getState()));
        }
    };

    private final BluetoothLeScannerCompat mScanner = BluetoothLeScannerCompat.getScanner();
    /**
     * Gates discovery events: the private callback forwards discoveries and scan failures only
     * while this is true, so results that arrive after stopScan or dispose are dropped.
     */
    private volatile AtomicBoolean mIsScanning = new AtomicBoolean(false);
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Used when the result has no scan record. The raw bytes become an empty Base64
            // string, and null manufacturer data becomes an empty string in
            // scanManufacturerData2string.
            byte[] dataBytes = new byte[0];
            SparseArray<byte[]> manufacturerData = null;
            if (result.getScanRecord() != null) {
                dataBytes = result.getScanRecord().getBytes();
                manufacturerData = result.getScanRecord().getManufacturerSpecificData();
            }
            if (DEBUG) {
                Utils.log(
                        Log.DEBUG,
                        TAG,
                        "Found device " + device2string(result.getDevice()) +
                                "\ndata " + (result.getDataStatus() == ScanResult.DATA_COMPLETE ? "(complete): " : "(TRUNCATED): ") + Utils.bytesToHex(dataBytes) +
                                "\nservices: " + scanServices2string(result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids()) +
                                "\nservice data: " + scanServices2string(result.getScanRecord() == null ? null : result.getScanRecord().getServiceData()) +
                                "\nmanufacturerData: " + Utils.toString(manufacturerData),
                        mPrivateBleManagerCallback);
            }
            // Reports the device as address|name|type, along with RSSI, connectability, service
            // UUIDs joined by '|', manufacturer entries and the raw advertisement in Base64. The
            // private callback decides whether this reaches the caller.
            mPrivateBleManagerCallback.onPeripheralDiscovered(
                    device2string(result.getDevice()),
                    result.getRssi(),
                    result.isConnectable(),
                    scanServices2string(result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids()),
                    scanManufacturerData2string(manufacturerData),
                    Base64.encodeToString(dataBytes, Base64.DEFAULT));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are not handled; they are only logged as an error.
            Utils.log(Log.ERROR, TAG, "Unsupported scan mode result", mPrivateBleManagerCallback);
        }

        @Override
        public void onScanFailed(int errorCode) {
            mPrivateBleManagerCallback.onScanFailed(errorCode);
        }
    };

    // Initial connection scans
    private final HashMap<String, ConnectingScan> mConnectingScans = new HashMap<>();

    /**
     * Keyed by the address string exactly as passed in. getDevice fills it; a failed connection
     * and disconnect remove and close entries; dispose closes all of them.
     */
    private final HashMap<String, BleDevice> mBleDevices = new HashMap<>();

    /**
     * BleDevice instances and this manager's scans report through this callback. onLog hops to the
     * handler; the other methods call the caller's callback on whatever thread invokes them.
     */
    private final IBleManagerCallback mPrivateBleManagerCallback = new IBleManagerCallback() {
        @Override
        public void onLog(int level, String message) {
            Utils.runOnHandler(
                    mUnityMainThreadHandler,
                    () -> mBleManagerCallback.onLog(level, message));
        }

        @Override
        public void onError(String type, String platformCode, int errorCode) {
            mBleManagerCallback.onError(type, platformCode, errorCode);
        }

        @Override
        public void onAdapterStateChanged(int state) {
            mBleManagerCallback.onAdapterStateChanged(state);
        }

        @Override
        public void onPeripheralDiscovered(String deviceAddress, int rssi, boolean isConnectable, String services, String manufacturerData, String data) {
            // Drops discoveries that arrive when no discovery scan is active.
            if (mIsScanning.get()) {
                mBleManagerCallback.onPeripheralDiscovered(deviceAddress, rssi, isConnectable, services, manufacturerData, data);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (mIsScanning.get()) {
                mBleManagerCallback.onScanFailed(errorCode);
            }
        }

        @Override
        public void onPeripheralConnected(String deviceAddress, String platformCode) {
            // Logs current GATT connections (in DEBUG only) before forwarding. platformCode is
            // NO_ERROR on success and error2string text on failure.
            logConnectedDevices();
            mBleManagerCallback.onPeripheralConnected(deviceAddress, platformCode);
        }

        @Override
        public void onPeripheralDisconnected(String deviceAddress) {
            logConnectedDevices();
            mBleManagerCallback.onPeripheralDisconnected(deviceAddress);
        }

        @Override
        public void onServicesDiscovered(String deviceAddress, String services) {
            mBleManagerCallback.onServicesDiscovered(deviceAddress, services);
        }

        @Override
        public void onCharacteristicRead(String deviceAddress, String serviceUuid, String characteristicUuid, String data) {
            // Reads that carry a null characteristic UUID are never passed to the caller.
            if (characteristicUuid != null) {
                mBleManagerCallback.onCharacteristicRead(deviceAddress, serviceUuid, characteristicUuid, data);
            }
        }

        @Override
        public void onCharacteristicSubscribed(String deviceAddress, String serviceUuid, String characteristicUuid) {
            mBleManagerCallback.onCharacteristicSubscribed(deviceAddress, serviceUuid, characteristicUuid);
        }

        @Override
        public void onCharacteristicWrote(String deviceAddress, String serviceUuid, String characteristicUuid, String platformCode) {
            mBleManagerCallback.onCharacteristicWrote(deviceAddress, serviceUuid, characteristicUuid, platformCode);
        }
    };

    /**
     * The single in-flight connection slot, where null means free. It is read and written only
     * under synchronized(connectionQueue), so connectIfPossible's check, poll and claim happen as
     * one step.
     */
    private String connectingAddress = null;
    /**
     * Pending connection addresses in FIFO order. addToConnectQueue keeps each address in it at
     * most once.
     */
    private final Queue<String> connectionQueue = new ConcurrentLinkedQueue<>();

    /**
     * Uses the default adapter. The receiver registered here is unregistered only by dispose.
     */
    public BleManager(Context context, IBleManagerCallback callback) {
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "Creating BleManager", callback);
        }
        mContext = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mUnityMainThreadHandler = Utils.prepareHandler(callback);
        mBleManagerCallback = callback;
        Utils.registerReceiver(context, mAdapterStateChangedReceiver, mAdapterStateChangedFilter, true);
    }

    public void dispose() {
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "Dispose", mPrivateBleManagerCallback);
        }
        if (isDisposed) {
            return;
        }
        // Clears the gate first so late discoveries are dropped. Then it stops discovery, disposes
        // pending connecting scans, closes cached devices, empties the queue and unregisters the
        // receiver.
        mIsScanning.set(false);
        mScanner.stopScan(mScanCallback);
        for (ConnectingScan scan : mConnectingScans.values()) {
            scan.dispose();
        }
        mConnectingScans.clear();
        for (BleDevice device : mBleDevices.values()) {
            device.close();
        }
        mBleDevices.clear();
        connectionQueue.clear();
        mContext.unregisterReceiver(mAdapterStateChangedReceiver);
        isDisposed = true;
    }

    /**
     * Does not call checkDisposed, so it still answers after dispose.
     */
    public int getState() {
        return mAdapter.getState();
    }

    public void startScan() {
        checkDisposed();
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "Starting scan", mPrivateBleManagerCallback);
            logConnectedDevices();
        }
        // Set before starting so the first results already pass the gate. The scan uses an empty
        // filter list and default settings, and its callbacks run on the handler.
        mIsScanning.set(true);
        mScanner.startScan(
                Collections.emptyList(),
                new ScanSettings.Builder().build(),
                mScanCallback,
                mUnityMainThreadHandler);
    }

    public void stopScan() {
        checkDisposed();
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "Stopping scan", mPrivateBleManagerCallback);
            logConnectedDevices();
        }
        // Cleared before stopScan so any results delivered in between are discarded.
        mIsScanning.set(false);
        mScanner.stopScan(mScanCallback);
    }

    public String getPeripheral(String deviceAddress) {
        checkDisposed();
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "getting peripheral " + deviceAddress, mPrivateBleManagerCallback);
        }
        // Goes through getDevice, so looking up an unknown address creates and caches a BleDevice
        // for it.
        return device2string(getDevice(deviceAddress));
    }

    public void connect(String deviceAddress) {
        checkDisposed();
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "Connect from Unity: " + deviceAddress, mPrivateBleManagerCallback);
        }
        BleDevice bleDevice = getDevice(deviceAddress);
        // The path depends on whether the system knows the device's type. DEVICE_TYPE_UNKNOWN
        // means the device must be found by scanning first; any other type goes straight into the
        // queue.
        if (bleDevice.getBluetoothDevice().getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            // Device not cached by the system: scan for it first, then connect
            if (mConnectingScans.containsKey(deviceAddress)) {
                if (DEBUG) {
                    Utils.log(Log.DEBUG, TAG, "Device " + deviceAddress + " not cached, scan already running", mPrivateBleManagerCallback);
                }
                // A repeated connect while a scan for this address is pending is ignored.
                return;
            }
            if (DEBUG) {
                Utils.log(Log.DEBUG, TAG, "Device " + deviceAddress + " not cached, starting scan", mPrivateBleManagerCallback);
            }
            // The watchdog is 10 * 1000 ms = 10 s. On the first match, the base class stops the
            // scan, then this subclass removes it and queues the address. On failure or timeout,
            // the scan is removed and a failed connect is posted, e.g. "Android|65537|Unable to
            // scan device" for SCAN_FAILED_TIMEOUT.
            ConnectingScan scan = new ConnectingScan(deviceAddress, 10 * 1000) {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (DEBUG) {
                        Utils.log(Log.DEBUG, TAG, "Not cached device " + deviceAddress + " found, stopping scan", mPrivateBleManagerCallback);
                    }
                    removeConnectingScan(deviceAddress);
                    addToConnectQueue(deviceAddress);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Utils.log(Log.ERROR, TAG, "Unsupported scan mode result", mPrivateBleManagerCallback);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    if (DEBUG) {
                        Utils.log(Log.DEBUG, TAG, "Device scan " + deviceAddress + " failed, error: " + errorCode, mPrivateBleManagerCallback);
                    }
                    removeConnectingScan(deviceAddress);
                    // A scan failure is reported as a failed connection, so the caller's connect
                    // request always ends in onPeripheralConnected.
                    mUnityMainThreadHandler.post(() -> mPrivateBleManagerCallback.onPeripheralConnected(
                            device2string(bleDevice),
                            error2string(errorCode, "Unable to scan device")));
                }
            };
            // The ConnectingScan constructor has already started scanning. This map entry is what
            // blocks duplicate scans and lets disconnect cancel the scan.
            mConnectingScans.put(deviceAddress, scan);
        } else {
            addToConnectQueue(deviceAddress);
        }
    }

    /**
     * The result and failure paths and disconnect call this, so a missing entry is tolerated.
     */
    private void removeConnectingScan(String deviceAddress) {
        ConnectingScan scan = mConnectingScans.remove(deviceAddress);
        if (scan == null) {
            if (DEBUG) {
                Utils.log(Log.DEBUG, TAG, "Unable to remove connecting scan " + deviceAddress + ", does not exist", mPrivateBleManagerCallback);
            }
            return;
        }
        scan.dispose();
    }

    private void addToConnectQueue(String deviceAddress) {
        synchronized (connectionQueue) {
            // Duplicates are ignored. The queue is pumped after the lock is released.
            if (!connectionQueue.contains(deviceAddress)) {
                connectionQueue.add(deviceAddress);
            }
        }
        connectIfPossible();
    }

    /**
     * Returns without action if the slot is busy or the queue is empty. Otherwise it claims the
     * slot under the lock and starts the connection outside it. Example: A is connecting and B, C
     * are queued; when A finishes, the slot frees, B is polled and C waits.
     */
    private void connectIfPossible() {
        String addressPolled;
        synchronized (connectionQueue) {
            if (connectingAddress != null) {
                return;
            }
            addressPolled = connectionQueue.poll();
            if (addressPolled == null) {
                return;
            }
            connectingAddress = addressPolled;
        }
        final String deviceAddress = addressPolled;
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "Connect queue poll: " + deviceAddress, mPrivateBleManagerCallback);
        }
        BleDevice bleDevice = getDevice(deviceAddress);
        // Direct connection without auto-connect, with a 30 * 1000 ms = 30 s timeout. On done:
        // free the slot, start the next connection, report NO_ERROR. On fail: drop and close the
        // cached device so a later connect builds a fresh one, free the slot, start the next, and
        // report the error string.
        bleDevice.connect()
                .useAutoConnect(false)
                .timeout(30 * 1000)
                .done(device -> {
                    if (DEBUG) {
                        Utils.log(Log.DEBUG, TAG, "Connection done " + deviceAddress, mPrivateBleManagerCallback);
                    }
                    removeConnectingAddress(device);
                    connectIfPossible();
                    mPrivateBleManagerCallback.onPeripheralConnected(device2string(bleDevice), IBleManagerCallback.NO_ERROR);
                })
                .fail((device, status) -> {
                    if (DEBUG) {
                        Utils.log(Log.DEBUG, TAG, "Connection failed " + deviceAddress + " (" + status + ")", mPrivateBleManagerCallback);
                    }
                    BleDevice closingDevice = mBleDevices.remove(deviceAddress);
                    if (closingDevice != null) {
                        closingDevice.close();
                    }
                    removeConnectingAddress(device);
                    connectIfPossible();
                    mPrivateBleManagerCallback.onPeripheralConnected(device2string(bleDevice), error2string(status, "Unable to connect device"));
                })
                .enqueue();
    }

    private void removeConnectingAddress(BluetoothDevice device) {
        synchronized (connectionQueue) {
            // Frees the slot only if it holds this device's address, compared ignoring case. A
            // late callback for an address that no longer owns the slot leaves the current
            // connection alone.
            if (connectingAddress != null && connectingAddress.equalsIgnoreCase(device.getAddress())) {
                connectingAddress = null;
            }
        }
    }

    /**
     * Drops the address from the slot, the queue and any pending connecting scan, then disconnects
     * and closes the cached device. With no cached device, it returns after that cleanup.
     */
    public void disconnect(String deviceAddress) {
        checkDisposed();
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "Disconnect " + deviceAddress, mPrivateBleManagerCallback);
            logConnectedDevices();
        }
        synchronized (connectionQueue) {
            if (connectingAddress != null && connectingAddress.equalsIgnoreCase(deviceAddress)) {
                connectingAddress = null;
                if (DEBUG) {
                    Utils.log(Log.DEBUG, TAG, "Disconnect removes connecting address " + deviceAddress, mPrivateBleManagerCallback);
                }
            }
            boolean removedFromQueue = connectionQueue.remove(deviceAddress);
            if (removedFromQueue && DEBUG) {
                Utils.log(Log.DEBUG, TAG, "Disconnect removes enqueued connect " + deviceAddress, mPrivateBleManagerCallback);
            }
        }
        removeConnectingScan(deviceAddress);
        // Because the device is taken out of the cache before the disconnect completes, a later
        // call for this address builds a new BleDevice.
        BleDevice bleDevice = mBleDevices.remove(deviceAddress);
        if (bleDevice == null) {
            return;
        }
        // close runs on both success and failure, so the device is released either way.
        bleDevice.clearDisconnect()
                .done(device -> {
                    if (DEBUG) {
                        Utils.log(Log.DEBUG, TAG, "Disconnect done " + deviceAddress, mPrivateBleManagerCallback);
                        logConnectedDevices();
                    }
                    bleDevice.close();
                })
                .fail((device, status) -> {
                    if (DEBUG) {
                        Utils.log(Log.DEBUG, TAG, "Disconnect failed " + deviceAddress, mPrivateBleManagerCallback);
                        logConnectedDevices();
                    }
                    bleDevice.close();
                })
                .enqueue();
    }

    /**
     * Same as disconnect, with an extra disposed check.
     */
    public void release(String deviceAddress) {
        checkDisposed();
        disconnect(deviceAddress);
    }

    public void scanServices(String deviceAddress) {
        checkDisposed();
        BleDevice bleDevice = getDevice(deviceAddress);
        // Creates the device if it is absent. Results arrive through onServicesDiscovered.
        bleDevice.scanServices();
    }

    public String scanCharacteristics(String deviceAddress, String serviceUuid) {
        checkDisposed();
        BleDevice bleDevice = getDevice(deviceAddress);
        BluetoothGattService service = bleDevice.getService(serviceUuid);
        if (service == null) {
            if (DEBUG) {
                Utils.log(Log.DEBUG, TAG, "Service not found on device: " + deviceAddress + " / " + serviceUuid, mPrivateBleManagerCallback);
            }
            return null;
        }
        // Returns service2string text such as "<service uuid>|1|<char uuid>|<properties>|", or
        // null above when the device does not report the service.
        return service2string(service);
    }

    public void readCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid) {
        checkDisposed();
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "read characteristic: " + deviceAddress + " / " + serviceUuid + " / " + characteristicUuid, mPrivateBleManagerCallback);
        }
        getDevice(deviceAddress).readCharacteristic(serviceUuid, characteristicUuid);
    }

    public void subscribeCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid) {
        checkDisposed();
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "subscribe characteristic: " + deviceAddress + " / " + serviceUuid + " / " + characteristicUuid, mPrivateBleManagerCallback);
        }
        getDevice(deviceAddress).subscribeCharacteristic(serviceUuid, characteristicUuid);
    }

    public void writeCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, String data) {
        checkDisposed();
        // Payloads cross the bridge as Base64, e.g. "AQI=" becomes {0x01, 0x02}. A null payload is
        // passed on as null bytes.
        byte[] dataBytes = data == null ? null : Base64.decode(data, Base64.DEFAULT);
        if (DEBUG) {
            Utils.log(Log.DEBUG, TAG, "write characteristic: " + deviceAddress + " / " + serviceUuid + " / " + characteristicUuid + " / " + Utils.bytesToHex(dataBytes), mPrivateBleManagerCallback);
        }
        getDevice(deviceAddress).writeCharacteristic(serviceUuid, characteristicUuid, dataBytes);
    }

    private BleDevice getDevice(String deviceAddress) {
        BleDevice device = mBleDevices.get(deviceAddress);
        if (device == null) {
            // Created lazily from the adapter's remote device. This manager is passed as the
            // IBleDeviceConnectedCallback.
            device = new BleDevice(mContext, mAdapter.getRemoteDevice(deviceAddress), mUnityMainThreadHandler, mPrivateBleManagerCallback, this);
            mBleDevices.put(deviceAddress, device);
        }
        return device;
    }

    private void logConnectedDevices() {
        if (DEBUG) {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // Lists devices with GATT connections as reported by the system, not only the ones
            // this manager opened.
            List<BluetoothDevice> connected = manager.getConnectedDevices(BluetoothProfile.GATT);
            if (connected == null || connected.size() == 0) {
                Utils.log(Log.DEBUG, TAG, "Devices connected: NONE", mPrivateBleManagerCallback);
            } else {
                String log = "Devices connected: " + connected.size() + "\n";
                for (BluetoothDevice device : connected) {
                    log += " - " + device.getAddress() + " " + device.getName() + "\n";
                }
                Utils.log(Log.DEBUG, TAG, log, mPrivateBleManagerCallback);
            }
        }
    }

    private void checkDisposed() {
        if (isDisposed) {
            throw new IllegalStateException("Android Ble Manager already disposed");
        }
    }

    /**
     * Frees the slot and pumps the queue. The connect done path does the same, and
     * removeConnectingAddress leaves the slot untouched if it was already freed.
     */
    @Override
    public void onPeripheralConnected(BluetoothDevice device) {
        removeConnectingAddress(device);
        connectIfPossible();
    }
}
