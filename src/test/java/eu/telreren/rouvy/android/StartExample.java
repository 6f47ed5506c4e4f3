/*
 * Walks through one startup as Unity's scripts would drive it: the activity is created from a
 * launch intent, then the BLE, ANT and NSD bridges are built against it in that order, each with a
 * callback proxy whose events are printed instead of kept. Each step prints the call and its
 * result, and the main looper is idled after calls that start asynchronous work, so posted
 * callbacks print before the next step. Robolectric shadows play the far side: a scan result for
 * one peripheral, a GATT the test answers on, an ANT radio fed one broadcast, and discovery and
 * resolve listeners fired by hand.
 */
package eu.telreren.rouvy.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.dsi.ant.channel.AntRadio;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.fromant.MessageFromAntType;

import eu.telreren.rouvy.android.ant.AntManager;
import eu.telreren.rouvy.android.ant.IAntManagerCallback;
import eu.telreren.rouvy.android.ble.BleManager;
import eu.telreren.rouvy.android.ble.IBleManagerCallback;
import eu.telreren.rouvy.android.nsd.INsdCallback;
import eu.telreren.rouvy.android.nsd.NsdManagerBridge;

import java.net.InetAddress;
import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android launches the activity, then this does the part of Unity's scripts, creating
 * the three bridges with the activity and printing callbacks, and making a few calls of each. The
 * phone (Robolectric) has Bluetooth on with one peripheral advertising, the ANT Radio Service with
 * the stand-in radio, and one service on the network. Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Address of the only peripheral; it is registered with the adapter and is the address every
     * BleManager call here names.
     */
    private static final String ADDRESS = "02:00:00:00:00:01";
    /**
     * The one service the GATT offers and the one scanCharacteristics asks about.
     */
    private static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";

    /**
     * Prints each event as it arrives instead of storing it; trim drops the trailing space left
     * when an event's last argument is empty.
     */
    private final Events printed = new Events() {
        @Override
        public boolean add(String event) {
            System.out.println("  <- " + event.trim());
            return true;
        }
    };

    private static void print(String call, Object result) {
        System.out.println(call + " = " + result);
    }

    /**
     * Advances the main looper's clock by two seconds, so delayed tasks the bridges post run as
     * well as those already due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void start() throws Exception {
        // The activity appends to this command line during create, so the printed value differs
        // from the one passed.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("eu.telreren.rouvy.android").putExtra("unity", "-logFile log.txt");
        Activity activity = Robolectric.buildActivity(RouvyUnityActivity.class, launch).create().get();
        print("Unity command line", activity.getIntent().getStringExtra("unity"));
        ble(activity);
        ant(activity);
        nsd(activity);
    }

    private void ble(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turns Bluetooth on so getState reports STATE_ON.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice trainer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(trainer).setName("Trainer");
        shadowOf(trainer).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The record holds flags and the 16-bit service 0x180D, the first bytes of
        // BleManagerTest's RECORD; -60 is the RSSI that discovery reports.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(trainer, 0x11, 1, 0, 0xFF, 127, -60, 0,
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18}), 0));

        BleManager ble = new BleManager(activity, printed.callback(IBleManagerCallback.class));
        print("BleManager.getState", ble.getState());
        System.out.println("BleManager.startScan");
        // Discovery is reported through onPeripheralDiscovered once the looper runs; after
        // stopScan, later results are not reported.
        ble.startScan();
        idle();
        ble.stopScan();
        print("BleManager.getPeripheral", ble.getPeripheral(ADDRESS));
        System.out.println("BleManager.connect, scanServices");
        // scanServices right after connect is held until the connection is ready, so the service
        // list prints after onPeripheralConnected.
        ble.connect(ADDRESS);
        ble.scanServices(ADDRESS);
        idle();
        // The GATT the connect opened toward the trainer; on it the test offers the service,
        // completes the connection, then answers the MTU request with 517.
        BluetoothGatt gatt = shadowOf(trainer).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString(HEART_RATE), 0));
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        shadowOf(gatt).getGattCallback().onMtuChanged(gatt, 517, BluetoothGatt.GATT_SUCCESS);
        idle();
        // Answered from the services found on connection: the service UUID, then its
        // characteristic count, 0 here since none were added.
        print("BleManager.scanCharacteristics", ble.scanCharacteristics(ADDRESS, HEART_RATE));
        System.out.println("BleManager.disconnect");
        // Robolectric answers the disconnect at once, so onPeripheralDisconnected prints twice.
        ble.disconnect(ADDRESS);
        idle();
        // After dispose, adapter-state broadcasts are no longer reported and startScan, connect or
        // readCharacteristic throw IllegalStateException.
        ble.dispose();
    }

    private void ant(Activity activity) {
        // Declares built-in ANT and installs the ANT Radio Service package, which the support
        // checks look for.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", true);
        PackageInfo radioService = new PackageInfo();
        radioService.packageName = "com.dsi.ant.service.socket";
        radioService.versionCode = 40000;
        shadowOf(activity.getPackageManager()).installPackage(radioService);
        // A radio with eight channels; binding the ANT Radio Service component returns it, so bind
        // connects the manager to this object.
        AntRadio radio = new AntRadio(activity, 8);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService"), radio);

        AntManager ant = new AntManager(activity, printed.callback(IAntManagerCallback.class));
        print("AntManager.isAntSupported", ant.isAntSupported());
        print("AntManager.isAntReady", ant.isAntReady());
        print("AntManager.bind", ant.bind());
        idle();
        print("AntManager.availableChannels", ant.availableChannels());
        print("AntManager.startScan", ant.startScan());
        // The id string is device type, device number, transmission type and pairing flag, the
        // first two in hex; it matches the ChannelId of the broadcast below, so that broadcast is
        // reported to this channel.
        print("AntManager.openChannel 78-1234-1-0", ant.openChannel("78-1234-1-0", 8070));
        idle();
        System.out.println("(a heart rate sensor, device 0x1234, broadcasts)");
        radio.receive(new ChannelId(0x1234, 0x78, 1), MessageFromAntType.BROADCAST_DATA, new byte[]{0, 0, 0, 0, 0, 0, 0, 72});
        // writeData takes the payload as Base64 and returns whether it was sent; a further write
        // waits for the channel's acknowledgement event.
        print("AntManager.writeData", ant.writeData("78-1234-1-0", "AQID"));
        // release leaves no channel available or acquired.
        ant.release();
    }

    private void nsd(Activity activity) throws Exception {
        NsdManagerBridge nsd = new NsdManagerBridge(activity, printed.callback(INsdCallback.class));
        NsdManager manager = (NsdManager) activity.getSystemService(Activity.NSD_SERVICE);
        // Leading and trailing dots are stripped, so discovery runs and events report under
        // "_http._tcp".
        print("NsdManagerBridge.startBrowsing", nsd.startBrowsing("._http._tcp."));
        NsdServiceInfo printer = new NsdServiceInfo();
        printer.setServiceName("Printer");
        printer.setServiceType("_http._tcp.");
        // The test plays the network, firing the bridge's discovery listener with a found service.
        shadowOf(manager).getDiscoveryListeners("_http._tcp").get(0).onServiceFound(printer);
        print("NsdManagerBridge.resolveService", nsd.resolveService("_http._tcp", "Printer"));
        // Fills in what resolution returns; onServiceResolved then prints the service as JSON with
        // name, type, port, ipAddress and txtRecord.
        printer.setPort(631);
        printer.setHost(InetAddress.getLoopbackAddress());
        printer.setAttribute("rp", "ipp");
        // The type is set dotless, the form the bridge resolved under, so the resolve listener
        // lookup finds it.
        printer.setServiceType("_http._tcp");
        shadowOf(manager).getResolveListeners(printer).get(0).onServiceResolved(printer);
        // Unregisters the discovery listener and reports onDiscoveryStopped.
        print("NsdManagerBridge.stopBrowsing", nsd.stopBrowsing());
    }
}
