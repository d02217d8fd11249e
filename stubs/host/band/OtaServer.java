/*
 * Stand-in for the band's firmware update (OTA) GATT service 0000feba-..., run inside the Robolectric
 * host beside the band's own service (Band.addService). It takes one image as com.sollavel's update
 * sends it: commands on OTA_CMD (fa11, written, answered as indications "08 len op status [4 bytes]"),
 * 20-byte data packets on OTA_DATA (fa10: 3 address bytes low first, 0x10, 16 bytes), each answered by
 * a notification of its address and 01. The band has no OTA loop (0B is answered "not supported") and
 * asked 09 lets the phone drop the link and come back. It gives as customer and product the first
 * 4 and the next 4 characters of its version ("JJT_", "S4A_") and as firmware the number at its end
 * (12 for "JJT_S4A_V012"); an image may ask for that firmware at most. It keeps the packets at their
 * addresses, and on the end command the 12 characters at the image's start become its version.
 * A command put in "refused" is answered with the status given there instead.
 */
package band;

import static com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService.UUID_CLIENT_CONFIG;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OtaServer implements Band.Server {

    public static final UUID SERVICE = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    static final UUID CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    static final UUID DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /** Command -> the status it is answered with instead of 01. */
    public final Map<Integer, Integer> refused = new HashMap<>();
    /** The commands received, in order (data packets not included). */
    public final List<Integer> commands = new ArrayList<>();
    /** Data packets received in each block. */
    public final List<Integer> blockPackets = new ArrayList<>();
    /** The image as the packets laid it out. */
    public byte[] image = new byte[0];

    private final BluetoothGattCharacteristic data, cmd;

    private OtaServer(BluetoothGattCharacteristic data, BluetoothGattCharacteristic cmd) {
        this.data = data;
        this.cmd = cmd;
    }

    /** Adds the OTA service to the band. */
    public static OtaServer install(Band band) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = characteristic(DATA, "OTA_DATA",
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic cmd = characteristic(CMD, "OTA_CMD",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        service.addCharacteristic(data);
        service.addCharacteristic(cmd);
        OtaServer server = new OtaServer(data, cmd);
        band.addService(service, server);
        return server;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, String description, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor name = new BluetoothGattDescriptor(DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
        name.setValue(description.getBytes(StandardCharsets.US_ASCII));
        c.addDescriptor(name);
        c.addDescriptor(new BluetoothGattDescriptor(UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    @Override
    public void onWrite(Band band, BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] v) {
        if (c == data) {
            int address = (v[0] & 0xFF) | (v[1] & 0xFF) << 8 | (v[2] & 0xFF) << 16;
            if (image.length < address + 16) {
                image = Arrays.copyOf(image, address + 16);
            }
            System.arraycopy(v, 4, image, address, 16);
            blockPackets.set(blockPackets.size() - 1, blockPackets.get(blockPackets.size() - 1) + 1);
            band.notify(gatt, data, new byte[] { v[0], v[1], v[2], 0x01 });
            return;
        }
        int op = v[0];
        commands.add(op);
        byte[] version = band.version.getBytes(StandardCharsets.US_ASCII);
        if (refused.containsKey(op)) {
            answer(band, gatt, op, refused.get(op));
            return;
        }
        switch (op) {
            case 0x0B: // OTA loop: not supported
                answer(band, gatt, op, 0x02);
                break;
            case 0x09: // update start: the phone drops the link now
                answer(band, gatt, op, 0x01, 0, 0, 0, 0);
                break;
            case 0x01: // customer
                answer(band, gatt, op, 0x01, version[0], version[1], version[2], version[3]);
                break;
            case 0x02: // product
                answer(band, gatt, op, 0x01, version[4], version[5], version[6], version[7]);
                break;
            case 0x03: // firmware
                int firmware = Integer.parseInt(band.version.substring(9));
                answer(band, gatt, op, 0x01, firmware >> 24, firmware >> 16, firmware >> 8, firmware);
                break;
            case 0x04: // a block starts
                blockPackets.add(0);
                answer(band, gatt, op, 0x01);
                break;
            case 0x07: // the end: the band runs the new image
                band.version = new String(image, 0, 12, StandardCharsets.US_ASCII);
                answer(band, gatt, op, 0x01);
                break;
            case 0x0A: // abort alert, written without response
                break;
            default: // 05 block finished, 06 abort
                answer(band, gatt, op, op == 0x05 || op == 0x06 ? 0x01 : 0x02);
        }
    }

    private void answer(Band band, BluetoothGatt gatt, int op, int status, int... payload) {
        byte[] f = new byte[4 + payload.length];
        f[0] = 0x08;
        f[1] = (byte) (2 + payload.length);
        f[2] = (byte) op;
        f[3] = (byte) status;
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = (byte) payload[i];
        }
        band.notify(gatt, cmd, f);
    }
}
