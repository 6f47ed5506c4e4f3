package eu.telreren.rouvy.android.ant;

import static eu.telreren.rouvy.android.Events.b64;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dsi.ant.channel.AntRadio;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.fromant.MessageFromAntType;

import eu.telreren.rouvy.android.Events;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AntManagerTest {
    /**
     * Device 0x1234, type 0x78, transmission type 1: the id written "78-1234-1-0" in the tests.
     */
    private static final ChannelId SENSOR = new ChannelId(0x1234, 0x78, 1);
    private static final byte[] PAYLOAD = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Channel-event bytes reported when radio.die ends an open channel or the scan.
     */
    private static final String CLOSED = b64(new byte[]{0, 1, 7});

    private final Events events = new Events();
    private Application app;
    private AntRadio radio;

    private final IAntManagerCallback callback = events.callback(IAntManagerCallback.class);

    /**
     * Runs only tasks already due on the main looper; the bind result and onChannelAvailable
     * arrive through it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 40000;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        radio = new AntRadio(app, 3);
        // Any bind to the ANT Radio Service component hands back this radio, so the manager sees
        // three channels.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService"), radio);
    }

    /** A phone with built-in ANT and the ANT Radio Service, the manager bound to it. */
    private AntManager boundManager() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", true);
        install("com.dsi.ant.service.socket");
        AntManager manager = new AntManager(app, callback);
        // bind returns true here; the idle lets the service connection arrive so the manager is
        // ready.
        assertTrue(manager.bind());
        idle();
        return manager;
    }

    @Test
    public void supportChecksAskThePhone() {
        AntManager none = new AntManager(app, callback);
        // With no features or packages, every check is false, isAntReady included.
        assertFalse(none.isAntBuiltIn() || none.isAntRadioServiceInstalled() || none.isUsbHostSupported()
                || none.isAntUsbServiceInstalled() || none.isAntSupported() || none.isAntReady());

        // USB host plus the radio service give isAntSupported, but isAntReady turns true only
        // after the ANT USB service is installed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        install("com.dsi.ant.service.socket");
        AntManager usbHost = new AntManager(app, callback);
        assertTrue(usbHost.isUsbHostSupported() && usbHost.isAntSupported() && usbHost.isAntRadioServiceInstalled());
        assertFalse(usbHost.isAntBuiltIn());
        assertFalse(usbHost.isAntReady());
        install("com.dsi.ant.usbservice");
        assertTrue(usbHost.isAntUsbServiceInstalled() && usbHost.isAntReady());

        // Built-in ANT comes from the system feature alone.
        shadowOf(app.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", true);
        assertTrue(new AntManager(app, callback).isAntBuiltIn());
    }

    @Test
    public void bindCountsChannelsAndReportsAvailability() {
        AntManager manager = new AntManager(app, callback);
        // Unbound, no channels are counted and the legacy interface is reported; binding turns
        // both around.
        assertEquals(0, manager.availableChannels());
        assertTrue(manager.isLegacyInterface());
        manager = boundManager();
        assertTrue(manager.isReady());
        assertEquals(3, manager.availableChannels());
        assertFalse(manager.isLegacyInterface());

        // Opening a channel acquires one of the three; once the looper runs, onChannelAvailable
        // reports the 2 left.
        assertTrue(manager.openChannel("78-1234-1-0", 8070));
        idle();
        assertEquals(List.of("onChannelAvailable 2"), events);
        assertEquals(2, manager.availableChannels());
        assertEquals(1, manager.acquiredChannels());
        assertEquals(3, manager.availableAndAcquiredChannels());

        // release leaves nothing available or acquired, so the total falls from 3 to 0.
        manager.release();
        assertEquals(0, manager.availableAndAcquiredChannels());
    }

    @Test
    public void backgroundScanReportsAnyDeviceOnceAtATime() {
        AntManager manager = boundManager();
        // One background scan at a time: a second start on the same manager fails, and so does a
        // start from another manager bound to the same radio.
        assertTrue(manager.startScan());
        assertFalse(manager.startScan());
        AntManager other = new AntManager(app, callback);
        other.bind();
        idle();
        assertFalse(other.startScan());
        // The running scan holds one of the three channels.
        assertEquals(2, manager.availableChannels());

        events.clear();
        // The scan reports any device, here the sensor's broadcast and another device's
        // acknowledged data, but not the channel event.
        radio.receive(SENSOR, MessageFromAntType.BROADCAST_DATA, PAYLOAD);
        radio.receive(new ChannelId(77, 0x0B, 5), MessageFromAntType.ACKNOWLEDGED_DATA, PAYLOAD);
        radio.receive(SENSOR, MessageFromAntType.CHANNEL_EVENT, new byte[]{0, 1, 5});
        assertEquals(List.of("onChannelDiscovered 78 " + b64(PAYLOAD), "onChannelDiscovered 79 " + b64(PAYLOAD)), events);

        events.clear();
        // Killing the radio ends the scan, reported with CLOSED, and frees its channel so a new
        // scan can start.
        radio.die();
        assertEquals(List.of("onChannelDiscovered 64 " + CLOSED), events);
        assertEquals(0, manager.acquiredChannels());
        assertTrue(manager.startScan());
        manager.stopScan();
        // After stopScan broadcasts are not reported: the count stays at the one CLOSED event.
        radio.receive(SENSOR, MessageFromAntType.BROADCAST_DATA, PAYLOAD);
        assertEquals(1, events.size());
    }

    @Test
    public void dataChannelReportsItsDeviceOnly() {
        AntManager manager = boundManager();
        // An id opens once; a second open and an id lacking its last two fields both fail.
        assertTrue(manager.openChannel("78-1234-1-0", 8070));
        assertFalse(manager.openChannel("78-1234-1-0", 8070));
        assertFalse(manager.openChannel("78-1234", 8070));

        radio.receive(SENSOR, MessageFromAntType.BROADCAST_DATA, PAYLOAD);
        // Device 0x1235 differs only in device number and is not reported on this channel.
        radio.receive(new ChannelId(0x1235, 0x78, 1), MessageFromAntType.BROADCAST_DATA, PAYLOAD);
        assertEquals(List.of("onChannelData 78-1234-1-0 78 " + b64(PAYLOAD)), events);

        events.clear();
        radio.die();
        assertEquals(List.of("onChannelData 78-1234-1-0 64 " + CLOSED), events);
        assertEquals(0, manager.acquiredChannels());

        // The channel reopens after the radio died; closeChannel gives it back and stops its
        // reports.
        assertTrue(manager.openChannel("78-1234-1-0", 8070));
        manager.closeChannel("78-1234-1-0");
        assertEquals(0, manager.acquiredChannels());
        radio.receive(SENSOR, MessageFromAntType.BROADCAST_DATA, PAYLOAD);
        assertEquals(1, events.size());
    }

    @Test
    public void writeWaitsForTheAcknowledgement() {
        AntManager manager = boundManager();
        // Writing needs an open channel and Base64 data; both missing cases return false.
        assertFalse(manager.writeData("78-1234-1-0", b64(PAYLOAD)));
        manager.openChannel("78-1234-1-0", 8070);
        assertFalse(manager.writeData("78-1234-1-0", null));

        // The decoded bytes reach the radio as acknowledged data.
        assertTrue(manager.writeData("78-1234-1-0", b64(PAYLOAD)));
        assertArrayEquals(PAYLOAD, radio.acknowledgedData(SENSOR).get(0));
        // One acknowledged write at a time: the next is refused until the channel event 0,1,5
        // arrives, after which a second write goes out.
        assertFalse(manager.writeData("78-1234-1-0", b64(PAYLOAD)));
        radio.receive(SENSOR, MessageFromAntType.CHANNEL_EVENT, new byte[]{0, 1, 5});
        assertTrue(manager.writeData("78-1234-1-0", b64(PAYLOAD)));
        assertEquals(2, radio.acknowledgedData(SENSOR).size());
    }

    @Test
    public void channelIdStringPutsTheTypeFirst() {
        // The fields are type, device, transmission and pairing, the first two hex and a last
        // field of 1 meaning pairing true; the conversion round-trips.
        ChannelId id = ProtocolFactory.ChannelIdFromString("78-1234-1-1");
        assertEquals(new ChannelId(0x1234, 0x78, 1, true), id);
        assertEquals("78-1234-1-1", ProtocolFactory.ChannelId2String(id));
    }
}
