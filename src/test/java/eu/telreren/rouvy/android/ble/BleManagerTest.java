/*
 * Tests the BLE bridge on a Robolectric adapter switched on in setUp, with a fresh BleManager per
 * test whose callback lines collect in events. Helpers build the far side: device gives an address
 * the name "Trainer|1" and a device type, advertise queues a scan result, and accept plays the
 * peripheral on the GATT the manager opened, offering one service, completing the connection and
 * answering the MTU request. Each test drives the manager, advances the main looper by chosen
 * milliseconds so posted and delayed work runs, and compares the reported lines. Failures end a
 * line with "Android|code|message"; success leaves that last argument empty.
 */
package eu.telreren.rouvy.android.ble;

import static eu.telreren.rouvy.android.Events.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import eu.telreren.rouvy.android.Events;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    static final String ADDRESS = "02:00:00:00:00:01";
    static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * Reported peripheral form: address, name with its "|" turned into "-", and device type, 2
     * being DEVICE_TYPE_LE.
     */
    static final String DEVICE = ADDRESS + "|Trainer-1|2";
    /**
     * Service and characteristic UUIDs joined by "|", the path that read, write and subscribe
     * events report.
     */
    static final String PATH = SERVICE + "|" + CHARACTERISTIC;
    static final byte[] VALUE = {0x16, 0x48};
    /** Flags, the 16-bit service 0x180D, then manufacturer 0x1234 with data 01 02. */
    static final byte[] RECORD = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, 5, (byte) 0xFF, 0x34, 0x12, 1, 2};

    final Events events = new Events();
    Application app;
    BluetoothAdapter adapter;
    BleManager manager;

    private final IBleManagerCallback callback = events.callback(IBleManagerCallback.class);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        manager = new BleManager(app, callback);
    }

    /**
     * Advances the main looper's clock by millis and runs what becomes due; tests pick amounts
     * that land before or after the bridge's delays, such as the 10-second connecting scan.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    BluetoothDevice device(String address, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The "|" in the name is reported as "-", keeping the bar-separated fields of the
        // peripheral string intact.
        shadowOf(device).setName("Trainer|1");
        shadowOf(device).setType(type);
        return device;
    }

    static ScanResult advertisement(BluetoothDevice device) {
        // -60 is the RSSI that onPeripheralDiscovered reports; the record supplies the service
        // UUID and manufacturer data the event lists.
        return new ScanResult(device, 0x11, 1, 0, 0xFF, 127, -60, 0, ScanRecord.parseFromBytes(RECORD), 0);
    }

    void advertise(BluetoothDevice device) {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(device));
    }

    String name(String address, int type) {
        return address + "|Trainer-1|" + type;
    }

    /** The GATT that the library opened last toward this device. */
    BluetoothGatt gatt(BluetoothDevice device) {
        // A reconnect opens a new GATT, so the newest one is the live connection.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The peripheral accepts the connection, offers its service and answers the MTU request. */
    BluetoothGatt accept(BluetoothDevice device) {
        BluetoothGatt gatt = gatt(device);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // READ, WRITE and NOTIFY are 2, 8 and 16, reported together as 26 in the service string.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, through which
        // notifications are enabled.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(VALUE);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // The two-second idle lets the manager's work after the connection run before the MTU
        // request is answered.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle(2000);
        // Answers the MTU request with 517, then lets the resulting callbacks run.
        shadowOf(gatt).getGattCallback().onMtuChanged(gatt, 517, BluetoothGatt.GATT_SUCCESS);
        idle(100);
        return gatt;
    }

    BluetoothGatt connected() {
        BluetoothDevice device = device(ADDRESS, BluetoothDevice.DEVICE_TYPE_LE);
        manager.connect(ADDRESS);
        idle(100);
        BluetoothGatt gatt = accept(device);
        // A successful connect leaves the error argument empty, hence the trailing space; clearing
        // leaves each test only its own events.
        assertEquals(List.of("onPeripheralConnected " + DEVICE + " "), events);
        events.clear();
        return gatt;
    }

    @Test
    public void adapterStateAndDispose() {
        assertEquals(BluetoothAdapter.STATE_ON, manager.getState());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        // The intent carries no state extra, so the reported STATE_TURNING_OFF comes from the
        // adapter.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
        assertEquals(List.of("onAdapterStateChanged " + BluetoothAdapter.STATE_TURNING_OFF), events);

        // A second dispose does not throw; afterwards broadcasts are not reported, getState still
        // answers, and scan, connect and read throw.
        manager.dispose();
        manager.dispose();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
        assertEquals(1, events.size());
        assertEquals(BluetoothAdapter.STATE_TURNING_OFF, manager.getState());
        assertThrows(IllegalStateException.class, manager::startScan);
        assertThrows(IllegalStateException.class, () -> manager.connect(ADDRESS));
        assertThrows(IllegalStateException.class, () -> manager.readCharacteristic(ADDRESS, SERVICE, CHARACTERISTIC));
    }

    @Test
    public void createdOnAThreadWithoutLooper() throws InterruptedException {
        // The constructor must finish on a plain thread, which has no Looper; join waits five
        // seconds and the thread must be done by then, and being a daemon it cannot hold the JVM
        // open.
        Thread unityMain = new Thread(() -> new BleManager(app, callback));
        unityMain.setDaemon(true);
        unityMain.start();
        unityMain.join(5000);
        assertFalse(unityMain.isAlive());
    }

    @Test
    public void scanReportsPeripheralsUntilStopped() {
        advertise(device(ADDRESS, BluetoothDevice.DEVICE_TYPE_LE));
        manager.startScan();
        idle(0);
        // Fields: peripheral, RSSI, a flag, advertised service UUIDs, manufacturer data in Base64
        // with company id 0x1234 low byte first, then the whole record.
        assertEquals(List.of("onPeripheralDiscovered " + DEVICE + " -60 true " + SERVICE + " "
                + b64(new byte[]{0x34, 0x12, 1, 2}) + " " + b64(RECORD)), events);

        // Keeps the scanner's callback to call it after stopScan, as a late result would arrive.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        manager.stopScan();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                advertisement(device("02:00:00:00:00:02", BluetoothDevice.DEVICE_TYPE_LE)));
        idle(0);
        // The late result is not reported, but the peripheral seen earlier is still found by
        // address.
        assertEquals(1, events.size());
        assertEquals(DEVICE, manager.getPeripheral(ADDRESS));
    }

    @Test
    public void connectFindsAnUncachedDeviceByScanning() {
        // A device of unknown type is connected through a scan here and reported with type 0.
        BluetoothDevice device = device(ADDRESS, BluetoothDevice.DEVICE_TYPE_UNKNOWN);
        advertise(device);
        manager.connect(ADDRESS);
        idle(100);
        accept(device);
        assertEquals(List.of("onPeripheralConnected " + name(ADDRESS, 0) + " "), events);

        events.clear();
        device("02:00:00:00:00:02", BluetoothDevice.DEVICE_TYPE_UNKNOWN);
        manager.connect("02:00:00:00:00:02");
        // Never advertised, the device is given up after between 9.9 and 10.1 seconds, with code
        // 65537.
        idle(9900);
        assertEquals(List.of(), events);
        idle(200);
        assertEquals(List.of("onPeripheralConnected " + name("02:00:00:00:00:02", 0) + " Android|65537|Unable to scan device"),
                events);
    }

    @Test
    public void connectFailureIsReported() {
        BluetoothDevice device = device(ADDRESS, BluetoothDevice.DEVICE_TYPE_LE);
        manager.connect(ADDRESS);
        idle(100);
        BluetoothGatt gatt = gatt(device);
        // The failing status 133 with a disconnect is passed through as the error code.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
        idle(1000);
        assertEquals(List.of("onPeripheralConnected " + DEVICE + " Android|133|Unable to connect device"), events);
    }

    @Test
    public void connectsOneAddressAtATime() {
        BluetoothDevice first = device(ADDRESS, BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice second = device("02:00:00:00:00:02", BluetoothDevice.DEVICE_TYPE_LE);
        // Connects run one at a time: the second address gets no GATT until the first is accepted,
        // and the repeated connect adds none.
        manager.connect(ADDRESS);
        manager.connect("02:00:00:00:00:02");
        manager.connect("02:00:00:00:00:02");
        idle(100);
        assertEquals(0, shadowOf(second).getBluetoothGatts().size());
        accept(first);
        accept(second);
        assertEquals(1, shadowOf(second).getBluetoothGatts().size());
        assertEquals(List.of("onPeripheralConnected " + DEVICE + " ",
                "onPeripheralConnected " + name("02:00:00:00:00:02", 2) + " "),
                events);
    }

    @Test
    public void disconnectReportsAndReconnectStartsAfresh() {
        BluetoothGatt gatt = connected();
        manager.disconnect(ADDRESS);
        idle(1000);
        assertTrue(shadowOf(gatt).isClosed());
        // Robolectric's gatt.disconnect() answers at once, so the library reports it twice.
        assertEquals(List.of("onPeripheralDisconnected " + DEVICE), events.stream().distinct().toList());

        events.clear();
        manager.connect(ADDRESS);
        idle(100);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The reconnect opens a second GATT rather than reusing the closed one.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        accept(device);
        assertEquals(List.of("onPeripheralConnected " + DEVICE + " "), events);

        // Disconnected while the connecting scan still looks for it: the scan stops, nothing is reported.
        events.clear();
        device("02:00:00:00:00:02", BluetoothDevice.DEVICE_TYPE_UNKNOWN);
        manager.connect("02:00:00:00:00:02");
        manager.disconnect("02:00:00:00:00:02");
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // Even past the scan's 10-second limit, nothing is reported.
        idle(10100);
        assertEquals(List.of(), events);
    }

    @Test
    public void servicesAreReportedOnceReady() {
        BluetoothDevice device = device(ADDRESS, BluetoothDevice.DEVICE_TYPE_LE);
        manager.connect(ADDRESS);
        // Asked before the connection is ready: services are reported after onPeripheralConnected,
        // and scanCharacteristics has nothing yet.
        manager.scanServices(ADDRESS);
        assertNull(manager.scanCharacteristics(ADDRESS, SERVICE));
        idle(100);
        accept(device);
        // Service UUID, its characteristic count 1, then each characteristic's UUID and properties
        // 26, every field followed by "|".
        String service = SERVICE + "|1|" + CHARACTERISTIC + "|26|";
        assertEquals(List.of("onPeripheralConnected " + DEVICE + " ", "onServicesDiscovered " + DEVICE + " " + service),
                events);
        // UUIDs match regardless of case; a UUID that is not one of the device's services gives
        // null.
        assertEquals(service, manager.scanCharacteristics(ADDRESS, SERVICE.toUpperCase()));
        assertNull(manager.scanCharacteristics(ADDRESS, CHARACTERISTIC));
    }

    @Test
    public void readReportsValueOrMissingCharacteristic() {
        connected();
        manager.readCharacteristic(ADDRESS, SERVICE, CHARACTERISTIC);
        idle(100);
        // A characteristic missing from the service is reported without idling, with an empty
        // value and code 65538.
        manager.readCharacteristic(ADDRESS, SERVICE, SERVICE);
        assertEquals(List.of("onCharacteristicRead " + DEVICE + " " + PATH + " " + b64(VALUE) + " ",
                "onCharacteristicRead " + DEVICE + " " + SERVICE + "|" + SERVICE
                        + "  Android|65538|Characteristic not found on device"), events);
    }

    @Test
    public void subscribeThenNotificationsArriveAsReads() {
        BluetoothGatt gatt = connected();
        manager.subscribeCharacteristic(ADDRESS, SERVICE, CHARACTERISTIC);
        idle(100);
        BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(SERVICE))
                .getCharacteristic(UUID.fromString(CHARACTERISTIC));
        characteristic.setValue(new byte[]{7});
        // Notifications come back as onCharacteristicRead carrying the new value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle(100);
        assertEquals(List.of("onCharacteristicSubscribed " + DEVICE + " " + PATH + " ",
                "onCharacteristicRead " + DEVICE + " " + PATH + " " + b64(new byte[]{7}) + " "), events);
    }

    @Test
    public void writeEchoesTheBytesSent() {
        connected();
        // The written bytes come back in onCharacteristicWrote.
        manager.writeCharacteristic(ADDRESS, SERVICE, CHARACTERISTIC, b64(new byte[]{1, 2, 3}));
        idle(100);
        // Null data fails without idling: an empty value and code 65539.
        manager.writeCharacteristic(ADDRESS, SERVICE, CHARACTERISTIC, null);
        assertEquals(List.of("onCharacteristicWrote " + DEVICE + " " + PATH + " " + b64(new byte[]{1, 2, 3}) + " ",
                "onCharacteristicWrote " + DEVICE + " " + PATH + "  Android|65539|Characteristic write failed"), events);
    }
}
