/*
 * Acts as a blood-pressure meter on Robolectric's Bluetooth shadows. A test calls advertise before
 * the app scans and acceptConnection once the app has opened a GATT connection. It then uses send
 * to push notification frames and lastCommand to read what the app wrote, and dropLink ends the
 * link. Every connection shares the meter's single characteristic and its CCCD descriptor, so a
 * test can read back the value the app wrote into the descriptor.
 */
package com.xa.xyj;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.xa.xyj.ble2.BloodPressureManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays the blood-pressure meter through Robolectric's Bluetooth shadows: it advertises, accepts
 * the connection with its service, takes commands and sends frames.
 */
public class Meter {

    public static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * The standard Client Characteristic Configuration descriptor UUID, the descriptor a client
     * writes to turn notifications on.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * latestGatt reads the connections the app opens to MAC from this device's shadow.
     */
    final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
    final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
    /**
     * Null until acceptConnection; lastCommand, send and dropLink all need it set.
     */
    BluetoothGatt gatt;

    Meter() {
        shadowOf(device).setName("BP-METER");
        characteristic.addDescriptor(cccd);
    }

    /** The scan finds another device first, then the meter. */
    void advertise() {
        // Listed ahead of the meter, so the app is given a result that is not the meter before the
        // meter's own.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(other).setName("OTHER");
        for (BluetoothDevice found : new BluetoothDevice[]{other, device}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(found, null, -50, 0));
        }
    }

    /** The latest connection attempt reaches the meter, which shows its service. */
    void acceptConnection() {
        // Takes the newest connection, so after retries it answers the latest attempt rather than
        // the first.
        gatt = latestGatt();
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Reports the link as connected, after which the app can discover the service added above.
        shadowOf(gatt).notifyConnection(MAC);
    }

    BluetoothGatt latestGatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Null when the app has not yet tried to connect.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    byte[] lastCommand() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Sends a frame: the header, the type and the payload, then the CRC. */
    void send(int type, int... payload) {
        // Frames are payload + 5 bytes, and the length byte counts the type, the payload and the
        // CRC. For example, send(0xCB, 0x00, 0xC8) builds D0 C2 04 CB 00 C8 followed by the CRC.
        // Each int keeps only its low byte.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xD0;
        frame[1] = (byte) 0xC2;
        frame[2] = (byte) (payload.length + 2);
        frame[3] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
        }
        // Computed by the app's own calculateCRC8 over every byte before it, so the frame carries
        // the CRC the app computes.
        frame[frame.length - 1] = BloodPressureManager.calculateCRC8(Arrays.copyOf(frame, frame.length - 1));
        // Calls the app's GATT callback directly on the test thread, with the frame as the new
        // value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, frame);
    }

    void dropLink() {
        shadowOf(gatt).notifyDisconnection(MAC);
    }
}
