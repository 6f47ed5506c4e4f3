/*
 * Turns Bluetooth objects into delimited strings for the callback bridge: devices, GATT services
 * with their characteristics, error codes and advertisement contents. Fields and list items are
 * joined with '|', except services2string, which separates whole services with '~' because each
 * service string already uses '|'. Binary payloads are written as hex or Base64.
 */
package eu.telreren.rouvy.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.SparseArray;

import eu.telreren.rouvy.android.common.Utils;

import java.util.List;
import java.util.Map;

public class ProtocolFactory {
    public static String device2string(BleDevice device) {
        return device2string(device.getBluetoothDevice());
    }

    /**
     * Produces "address|name|type"; a null name becomes empty and '|' inside a name becomes '-',
     * e.g. "A|B" becomes "A-B", so the field count stays three.
     */
    public static String device2string(BluetoothDevice device) {
        return String.format(
                "%s|%s|%d",
                device.getAddress(),
                device.getName() == null ? "" : device.getName().replace('|', '-'),
                device.getType());
    }

    public static String services2string(List<BluetoothGattService> services) {
        int count = services == null ? 0 : services.size();
        String result = "";
        for (int i = 0; i < count; i++) {
            result += service2string(services.get(i)) + "~";
        }
        // Strips the trailing '~'; with a null or empty list the result is "".
        return result.length() > 0 ? result.substring(0, result.length() - 1) : result;
    }

    public static String service2string(BluetoothGattService service) {
        // Produces "uuid|count|" followed by "charUuid|properties|" for each characteristic,
        // ending with a '|'. A service with no characteristics gives "uuid|0|".
        String result = service.getUuid().toString() + "|";
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        int count = characteristics == null ? 0 : characteristics.size();
        result += count + "|";
        for (int i = 0; i < count; i++) {
            BluetoothGattCharacteristic characteristic = characteristics.get(i);
            result += characteristic.getUuid().toString() + "|" + characteristic.getProperties() + "|";
        }
        return result;
    }

    public static String characteristic2string(String serviceAddress, String characteristicAddress) {
        return serviceAddress + "|" + characteristicAddress;
    }

    /**
     * e.g. error2string(8, "Unable to connect device") gives "Android|8|Unable to connect device".
     */
    public static String error2string(int errorCode, String errorMessage) {
        return "Android|" + errorCode + "|" + errorMessage;
    }

    public static String scanServices2string(List<ParcelUuid> parcelUuids) {
        String service = "";
        if (parcelUuids != null && !parcelUuids.isEmpty()) {
            for (ParcelUuid uuid : parcelUuids) {
                service += uuid.toString() + "|";
            }
        } else {
            return "";
        }
        // Drops the final '|'; the empty case returned earlier, so the string is never empty here.
        return service.substring(0, service.length() - 1);
    }

    public static String scanServices2string(Map<ParcelUuid, byte[]> scanServices) {
        String service = "";
        if (scanServices != null && !scanServices.isEmpty()) {
            for (Map.Entry<ParcelUuid, byte[]> entry : scanServices.entrySet()) {
                // Each entry adds uuid and hex data, so two entries give "u1|h1|u2|h2".
                service += entry.getKey().toString() + "|" + Utils.bytesToHex(entry.getValue()) + "|";
            }
        } else {
            return "";
        }
        return service.substring(0, service.length() - 1);
    }

    public static String scanManufacturerData2string(SparseArray<byte[]> manufacturer) {
        String manufacturers = "";

        if (manufacturer == null || manufacturer.size() == 0) {
            return "";
        }

        for (int i = 0; i < manufacturer.size(); i++) {
            byte[] description = manufacturer.valueAt(i);
            byte[] key = new byte[description.length + 2];

            // manufacturer id is prepended as little-endian 16-bit value
            int id = manufacturer.keyAt(i);
            // The id goes in low byte first: 0x0102 gives bytes 0x02, 0x01. Bits above 16 are
            // discarded by the byte casts.
            key[0] = (byte) id;
            key[1] = (byte) (id >> 8);
            System.arraycopy(description, 0, key, 2, description.length);
            manufacturers += Base64.encodeToString(key, Base64.DEFAULT) + "|";
        }
        return manufacturers.substring(0, manufacturers.length() - 1);
    }
}
