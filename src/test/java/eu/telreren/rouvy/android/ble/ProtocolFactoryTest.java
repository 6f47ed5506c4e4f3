/*
 * Checks the string forms the BLE bridge puts in its events: the GATT service list, advertised
 * service UUIDs and service data, manufacturer data, and the hex byte form from Utils.
 */
package eu.telreren.rouvy.android.ble;

import static eu.telreren.rouvy.android.Events.b64;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.util.SparseArray;

import eu.telreren.rouvy.android.common.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolFactoryTest {
    private static final UUID A = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID B = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");

    @Test
    public void servicesJoinWithTildeAndKeepTheirTrailingBar() {
        BluetoothGattService heartRate = new BluetoothGattService(A, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 18 is the properties value, reported as is; the number after a service UUID is its
        // characteristic count, so the empty service gives 0.
        heartRate.addCharacteristic(new BluetoothGattCharacteristic(B, 18, 0));
        BluetoothGattService empty = new BluetoothGattService(B, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        assertEquals(A + "|1|" + B + "|18|~" + B + "|0|", ProtocolFactory.services2string(List.of(heartRate, empty)));
        // Null gives an empty string.
        assertEquals("", ProtocolFactory.services2string(null));
    }

    @Test
    public void advertisementFields() {
        assertEquals(A + "|" + B, ProtocolFactory.scanServices2string(List.of(new ParcelUuid(A), new ParcelUuid(B))));
        assertEquals("", ProtocolFactory.scanServices2string(List.<ParcelUuid>of()));
        Map<ParcelUuid, byte[]> serviceData = new LinkedHashMap<>();
        serviceData.put(new ParcelUuid(A), new byte[]{1, (byte) 0xFF});
        // Service data pairs the UUID with its bytes in dash-separated hex.
        assertEquals(A + "|01-FF", ProtocolFactory.scanServices2string(serviceData));

        SparseArray<byte[]> manufacturers = new SparseArray<>();
        manufacturers.put(0x1234, new byte[]{9});
        manufacturers.put(0x0059, new byte[]{});
        // SparseArray keeps keys in ascending order, so 0x0059 comes first; each entry is the
        // company id low byte first, then its data, in Base64.
        assertEquals(b64(new byte[]{0x59, 0}) + "|" + b64(new byte[]{0x34, 0x12, 9}),
                ProtocolFactory.scanManufacturerData2string(manufacturers));
    }

    @Test
    public void bytesToHex() {
        assertEquals("0A-FF-00", Utils.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0}));
        assertEquals("", Utils.bytesToHex(new byte[0]));
        // Null yields the text "null", empty bytes an empty string.
        assertEquals("null", Utils.bytesToHex(null));
    }
}
