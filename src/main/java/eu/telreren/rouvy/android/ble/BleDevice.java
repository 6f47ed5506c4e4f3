/*
 * Wraps one Bluetooth LE peripheral on the Nordic BleManager so a caller can connect, ask for its
 * services and read, write or subscribe to characteristics by UUID string, with each outcome
 * reported through IBleManagerCallback. The GATT callback caches the service list when the library
 * checks for required services and drops it on disconnect, and lookups, scanServices and the ready
 * observer all read that cache. Outcomes are passed on as ProtocolFactory strings, with values
 * Base64-encoded and errors as a code plus message. After clearDisconnect sets mShouldDisconnect,
 * connect throws, new characteristic operations return early and late characteristic results are
 * no longer passed on.
 */
package eu.telreren.rouvy.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import eu.telreren.rouvy.android.common.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.DisconnectRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class BleDevice extends no.nordicsemi.android.ble.BleManager {

    /**
     * Static, so one switch covers every instance; it gates all logging below warning level.
     */
    public static boolean DEBUG = false;

    public static final String TAG = BleDevice.class.getName();

    private BluetoothDevice mDevice;
    private Handler mHandler;
    private final IBleManagerCallback mManagerCallbacks;
    private List<BluetoothGattService> mServices;

    /**
     * Set when scanServices arrives before discovery has finished; onDeviceReady clears it while
     * reading it, so each pending request gets at most one report.
     */
    private AtomicBoolean mScanServicesPending = new AtomicBoolean(false);

    /**
     * Set only by clearDisconnect and never reset here, so an instance cannot be connected again
     * after that call.
     */
    private boolean mShouldDisconnect = false;

    IBleDeviceConnectedCallback mConnectedCallback;

    private BleManagerGattCallback mGattCallback;

    @Override
    protected BleManagerGattCallback getGattCallback() {
        // Built lazily on first use, and the same instance is returned on every later call.
        if (mGattCallback == null) {
            mGattCallback = new BleManagerGattCallback() {
                @Override
                protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
                    mServices = gatt.getServices();
                    // Returning true lets the connection go on whatever services the device
                    // offers; the list is kept for the lookups.
                    return true;
                }

                @Override
                protected void onDeviceDisconnected() {
                    // Clearing the cache makes scanServices wait for the next discovery instead of
                    // answering from stale data.
                    mServices = null;
                }

                @Override
                protected void initialize() {

                    // A failed MTU request is only logged, so initialization goes on with whatever
                    // MTU is already in effect.
                    requestMtu(517)
                        .with((device, mtu) -> {
                            log(Log.INFO, "MTU changed for " + device.getAddress() + ": " + mtu);
                        })
                        .fail((device, status) -> {
                            log(Log.WARN, "MTU request failed: status=" + status);
                        })
                        .enqueue();
                }
            };
        }

        return mGattCallback;
    }

    public BleDevice(
        Context context,
        BluetoothDevice device,
        Handler handler,
        IBleManagerCallback managerCallbacks,
        IBleDeviceConnectedCallback connectedCallback)
    {
        // The same handler goes to the library and is kept here, so that callbacks to the manager
        // are posted on it.
        super(context, handler);

        mDevice = device;
        mHandler = handler;
        mManagerCallbacks = managerCallbacks;
        mConnectedCallback = connectedCallback;

        // Registered in the constructor so that the events of the first connect already reach the
        // observer.
        setConnectionObserver(mPrivateConnectionCallbacks);
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public void log(int priority, String message) {
        // Errors, warnings and asserts always go to logcat and are also forwarded to the manager's
        // onLog; other levels go only to logcat, and only when DEBUG is on.
        if (priority == Log.ERROR || priority == Log.WARN || priority == Log.ASSERT) {
            Log.println(priority, TAG, message);
            mManagerCallbacks.onLog(priority, message);
        } else {
            if (DEBUG)
                Log.println(priority, TAG, message);
        }
    }

    public String getAddress()
    {
        return mDevice.getAddress();
    }

    public ConnectRequest connect() {
        if (mShouldDisconnect)
            throw new IllegalStateException("Cannot connect after disconnect enqueued");

        // Returns the request for the caller to configure and enqueue.
        return super.connect(mDevice);
    }

    public DisconnectRequest clearDisconnect() {

        // The flag is set first, so results from requests still in flight are dropped by the
        // onCharacteristic… handlers.
        mShouldDisconnect = true;
        cancelQueue();

        // After the queue is cleared, a 250 ms pause is queued before the disconnect; the returned
        // disconnect request is not enqueued here.
        sleep(250).enqueue();

        return disconnect();
    }

    private final ConnectionObserver mPrivateConnectionCallbacks = new ConnectionObserver() {
        @Override
        public void onDeviceConnecting(@NonNull final BluetoothDevice device) {

            if (DEBUG)
                log(Log.DEBUG, "Device connecting (private callbacks): " + device.getAddress());
        }

        @Override
        public void onDeviceConnected(@NonNull final BluetoothDevice device) {

            if (DEBUG)
                log(
                    Log.DEBUG,
                    "Device connected (private callbacks): " + device.getAddress() +
                        ", should disconnect " + mShouldDisconnect
                );

            // Notify unity layer
            mHandler.post(() -> mConnectedCallback.onPeripheralConnected(device));
        }

        @Override
        public void onDeviceFailedToConnect(@NonNull final BluetoothDevice device, final int reason) {

            if (DEBUG)
                log(
                    Log.DEBUG,
                    "Device FailedToConnect (private callbacks): " + device.getAddress() +
                        ", reason: " + reason
                );

        }

        @Override
        public void onDeviceReady(@NonNull final BluetoothDevice device) {

            // mServices was filled by isRequiredServiceSupported during this connection; the
            // string is built before the check so the debug line can show it too.
            final String services = ProtocolFactory.services2string(mServices);

            if (DEBUG)
                log(
                    Log.DEBUG,
                    "Services discovered (private callbacks): " + device.getAddress() + " " +
                        mScanServicesPending + " " + services
                );

            // getAndSet reads and clears the flag in one step, so a later ready event does not
            // report again unless scanServices has asked once more.
            if (mScanServicesPending.getAndSet(false)) {
                mHandler.post(() -> mManagerCallbacks.onServicesDiscovered(ProtocolFactory.device2string(device), services));
            }
        }

        @Override
        public void onDeviceDisconnecting(@NonNull final BluetoothDevice device) {
            if (DEBUG)
                log(Log.DEBUG, "Device disconnecting (private callbacks): " + device.getAddress());
        }

        @Override
        public void onDeviceDisconnected(@NonNull final BluetoothDevice device, int reason) {

            if (DEBUG)
                log(
                    Log.DEBUG,
                    "Device disconnected (private callbacks): " + device.getAddress() +
                        ", reason: " + reason
                );

            // Notify unity layer
            mHandler.post(() -> mManagerCallbacks.onPeripheralDisconnected(ProtocolFactory.device2string(device)));
        }
    };

    public void scanServices()
    {
        if (DEBUG) log(Log.DEBUG, "Scan services (from Unity): " + getAddress());

        // Without a cached list the request is only marked pending, and the answer comes from
        // onDeviceReady once discovery finishes.
        if (mServices == null) {
            mScanServicesPending.set(true);
        } else {
            // With services already cached, the answer is still posted to the handler rather than
            // given on the calling thread.
            mHandler.post(() -> {
                mManagerCallbacks.onServicesDiscovered(
                    ProtocolFactory.device2string(this),
                    ProtocolFactory.services2string(mServices)
                );
            });
        }
    }

    public BluetoothGattService getService(String serviceId)
    {
        // The field is read once into a local, so a disconnect that clears it during the loop
        // cannot cause a null dereference mid-search.
        List<BluetoothGattService> services = mServices;
        if (services == null) return null;

        for (BluetoothGattService service : services) {
            // UUIDs are compared as strings ignoring case; the first match wins, and null means
            // not discovered yet or not present.
            if (service.getUuid().toString().equalsIgnoreCase(serviceId)) {
                return service;
            }
        }

        return null;
    }

    public BluetoothGattCharacteristic getCharacteristic(String serviceId, String characteristicId) {

        // A missing service and a missing characteristic both end in null, so callers cannot tell
        // the two apart.
        BluetoothGattService s = getService(serviceId);
        if (s == null) return null;

        for (BluetoothGattCharacteristic characteristic : s.getCharacteristics()) {
            if (characteristic.getUuid().toString().equalsIgnoreCase(characteristicId)) {
                return characteristic;
            }
        }

        return null;
    }

    public void readCharacteristic(String serviceId, String characteristicId) {

        if (mShouldDisconnect) return;

        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId, characteristicId);
        // A missing characteristic is reported at once on the calling thread with
        // CHARACTERISTIC_NOT_FOUND, the same code subscribe uses.
        if (characteristic == null) {
            onCharacteristicRead(
                serviceId,
                characteristicId,
                IBleManagerCallback.CHARACTERISTIC_NOT_FOUND,
                IBleManagerCallback.CHARACTERISTIC_NOT_FOUND_MESSAGE);
            return;
        }

        // On failure the library's status code is passed on with the read-failed message; on
        // success the received bytes are reported.
        readCharacteristic(characteristic)
            .fail((device, status) -> {
                onCharacteristicRead(serviceId, characteristicId, status, IBleManagerCallback.CHARACTERISTIC_READ_FAILED_MESSAGE);
            })
            .with((device, data) -> {
                onCharacteristicRead(serviceId, characteristicId, data.getValue());
            })
            .enqueue();
    }

    private void onCharacteristicRead(String serviceId, String characteristicId, byte[] value) {

        // Logging happens before the flag check, so dropped results still show in the debug log.
        log("characteristic read", serviceId, characteristicId, value);

        if (mShouldDisconnect) return;

        // A success carries the Base64 value and an empty error string.
        mManagerCallbacks.onCharacteristicRead(
            ProtocolFactory.device2string(this),
            ProtocolFactory.characteristic2string(serviceId, characteristicId),
            Base64.encodeToString(value, Base64.DEFAULT),
            ""
        );
    }

    private void onCharacteristicRead(String serviceId, String characteristicId, int error, String errorMsg) {

        log("read characteristic failed", serviceId, characteristicId, error, errorMsg);

        if (mShouldDisconnect) return;

        // A failure carries an empty value and the code and message joined by
        // ProtocolFactory.error2string.
        mManagerCallbacks.onCharacteristicRead(
            ProtocolFactory.device2string(this),
            ProtocolFactory.characteristic2string(serviceId, characteristicId),
            "",
            ProtocolFactory.error2string(error, errorMsg)
        );
    }

    public void subscribeCharacteristic(String serviceId, String characteristicId) {

        if (mShouldDisconnect) return;

        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId, characteristicId);
        if (characteristic == null) {
            // A missing characteristic is logged here and again inside onCharacteristicSubscribed,
            // so debug output shows it twice.
            log("subscribe characteristic failed",
                serviceId,
                characteristicId,
                IBleManagerCallback.CHARACTERISTIC_NOT_FOUND,
                IBleManagerCallback.CHARACTERISTIC_NOT_FOUND_MESSAGE
            );
            onCharacteristicSubscribed(serviceId, characteristicId, IBleManagerCallback.CHARACTERISTIC_NOT_FOUND, IBleManagerCallback.CHARACTERISTIC_NOT_FOUND_MESSAGE);
            return;
        }

        // One data callback serves both notifications and indications, and each incoming value
        // reaches the manager as a characteristic read.
        final DataReceivedCallback dataReceivedCallback = (device, data) -> {
            onCharacteristicRead(serviceId, characteristicId, data.getValue());
        };

        final FailCallback failCallback = (device, status) -> {
            onCharacteristicSubscribed(serviceId, characteristicId, status, IBleManagerCallback.CHARACTERISTIC_SUBSCRIBE_FAILED_MESSAGE);
        };

        final SuccessCallback successCallback = device -> {
            onCharacteristicSubscribed(serviceId, characteristicId);
        };

        // If a characteristic has both properties, it is subscribed twice and may report twice. If
        // it has neither, the subscribe fails at once.
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            // This call does not return, but with neither property bit set neither branch below
            // runs, so only this failure is reported.
            failCallback.onRequestFailed(getBluetoothDevice(), FailCallback.REASON_REQUEST_FAILED);
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            // The data callback is attached before the enable request is queued, so values sent
            // right after enabling have a receiver.
            setNotificationCallback(characteristic).with(dataReceivedCallback);
            enableNotifications(characteristic)
                .fail(failCallback)
                .done(successCallback)
                .enqueue();
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            // Indication subscriptions follow the same pattern, with a separate callback and
            // request.
            setIndicationCallback(characteristic).with(dataReceivedCallback);
            enableIndications(characteristic)
                .fail(failCallback)
                .done(successCallback)
                .enqueue();
        }
    }

    private void onCharacteristicSubscribed(String serviceId, String characteristicId) {

        log("characteristic subscribed", serviceId, characteristicId);

        if (mShouldDisconnect) return;

        // A successful subscription is reported with an empty error string.
        mManagerCallbacks.onCharacteristicSubscribed(
            ProtocolFactory.device2string(this),
            ProtocolFactory.characteristic2string(serviceId, characteristicId),
            ""
        );
    }

    private void onCharacteristicSubscribed(String serviceId, String characteristicId, int error, String errorMsg) {

        log("subscribe characteristic failed", serviceId, characteristicId, error, errorMsg);

        if (mShouldDisconnect) return;

        // A failed subscription reports the code and message joined by error2string.
        mManagerCallbacks.onCharacteristicSubscribed(
            ProtocolFactory.device2string(this),
            ProtocolFactory.characteristic2string(serviceId, characteristicId),
            ProtocolFactory.error2string(error, errorMsg)
        );
    }

    public void writeCharacteristic(String serviceId, String characteristicId, byte[] value) {

        if (mShouldDisconnect) return;

        // A null value is rejected with CHARACTERISTIC_WRITE_NO_DATA before the characteristic
        // lookup.
        if (value == null) {
            onCharacteristicWrote(serviceId, characteristicId, IBleManagerCallback.CHARACTERISTIC_WRITE_NO_DATA, IBleManagerCallback.CHARACTERISTIC_WRITE_FAILED_MESSAGE);
            return;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId, characteristicId);
        if (characteristic == null) {
            onCharacteristicWrote(serviceId, characteristicId, IBleManagerCallback.CHARACTERISTIC_NOT_FOUND, IBleManagerCallback.CHARACTERISTIC_NOT_FOUND_MESSAGE);
            return;
        }

        // The fail path reports the library status with the write-failed message; the done path
        // reports success.
        writeCharacteristic(characteristic, value)
            .fail((device, status) -> {
                onCharacteristicWrote(serviceId, characteristicId, status, IBleManagerCallback.CHARACTERISTIC_WRITE_FAILED_MESSAGE);
            })
            .done(device -> {
                // What is reported back is the array that was sent, not data read back from the
                // device.
                onCharacteristicWrote(serviceId, characteristicId, value);
            })
            .enqueue();
    }

    private void onCharacteristicWrote(String serviceId, String characteristicId, byte[] data) {

        log("characteristic wrote", serviceId, characteristicId, data);

        if (mShouldDisconnect) return;

        mManagerCallbacks.onCharacteristicWrote(
            ProtocolFactory.device2string(this),
            ProtocolFactory.characteristic2string(serviceId, characteristicId),
            Base64.encodeToString(data, Base64.DEFAULT),
            ""
        );
    }

    private void onCharacteristicWrote(String serviceId, String characteristicId, int error, String errorMsg) {

        log("write characteristic failed", serviceId, characteristicId, error, errorMsg);

        if (mShouldDisconnect) return;

        mManagerCallbacks.onCharacteristicWrote(
            ProtocolFactory.device2string(this),
            ProtocolFactory.characteristic2string(serviceId, characteristicId),
            "",
            ProtocolFactory.error2string(error, errorMsg)
        );
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // Tells the library to clear its cached GATT data on disconnect, so the next connection
        // discovers services afresh.
        return true;
    }

    private void log(String action, String serviceId, String characteristicId) {

        // The message is formatted only when DEBUG is on, so no strings are built otherwise;
        // DEBUG-level messages never reach the manager's onLog.
        if (DEBUG) {
            log(Log.DEBUG,
                formatLogMessage(action, serviceId, characteristicId)
            );
        }
    }

    private void log(String action, String serviceId, String characteristicId, byte[] data) {

        if (DEBUG) {
            log(Log.DEBUG,
                formatLogMessage(action, serviceId, characteristicId, data)
            );
        }
    }

    private void log(String action, String serviceId, String characteristicId, int error, String errorMsg) {

        if (DEBUG) {
            log(Log.DEBUG,
                formatLogMessage(action, serviceId, characteristicId, error, errorMsg)
            );
        }
    }

    private String formatLogMessage(String action, String serviceId, String characteristicId) {
        return String.format("%s: %s / %s / %s",
            action,
            getAddress(),
            serviceId,
            characteristicId
        );
    }

    /**
     * The bytes are logged as hex through Utils.bytesToHex rather than the Base64 form the manager
     * receives.
     */
    private String formatLogMessage(String action, String serviceId, String characteristicId, byte[] data) {
        return String.format("%s: %s / %s / %s / %s",
            action,
            getAddress(),
            serviceId,
            characteristicId,
            Utils.bytesToHex(data)
        );
    }

    private String formatLogMessage(String action, String serviceId, String characteristicId, int error, String errorMsg) {
        // The error code and message go on a second line under the action, address and UUIDs.
        return String.format("%s: %s / %s / %s\nerror: %d / %s",
            action,
            getAddress(),
            serviceId,
            characteristicId,
            error,
            errorMsg
        );
    }
}
