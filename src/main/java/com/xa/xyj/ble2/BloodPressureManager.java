/*
 * Drives a Bluetooth LE blood pressure meter through the FastBle BleManager singleton. The
 * constructor sets global connection options. scanAndConnect connects to the first device
 * advertising the expected name and stores it as the target of every later write and notify. All
 * commands and notifications use one characteristic in one service, so a caller connects first,
 * then subscribes with setupNotification, then sends start, stop or power-off frames.
 */
package com.xa.xyj.ble2;

import android.content.Context;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;

import java.util.List;
import java.util.UUID;

public class BloodPressureManager {
    private static final String TAG = "BloodPressureManager";
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"); //设备的服务UUID
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"); //设备的特征UUID(写入与通知)

    /**
     * Null until scanAndConnect sees a matching device, and disconnect skips its call while it is
     * null.
     */
    private BleDevice bleDevice;

    private String deviceName = "BP-METER"; //设备名称

    /**
     * Reconnects once after 5000 ms and splits writes into 20-byte packets, so each 5-byte command
     * goes out as one packet. It also allows 10000 ms to connect and 5000 ms per operation.
     */
    public BloodPressureManager(Context context) {
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000)
                .setOperateTimeout(5000);
    }

    public void scanAndConnect(BleGattCallback callback) {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.d(TAG, "Scan started: " + success);
            }

            @Override
            public void onScanning(BleDevice result) {
                // Unnamed advertisers are skipped, and a name must equal deviceName exactly, case
                // included.
                if (null != result.getName()) {
                    Log.d(TAG, "BleDevice: " + result.getName());
                    if (result.getName().equals(deviceName)) {
                        // Scanning stops at the first match, and the device is stored before
                        // connect so that writes and notifications issued from the connect
                        // callback already have a target.
                        BleManager.getInstance().cancelScan();
                        bleDevice = result;
                        BleManager.getInstance().connect(result, callback);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.d(TAG, "Scan finished");
            }
        });
    }

    /**
     * Writes to the device stored by scanAndConnect, on the same characteristic that carries
     * notifications.
     */
    public void sendCommand(byte[] command, final BleWriteCallback callback) {
        BleManager.getInstance().write(
                bleDevice,
                SERVICE_UUID.toString(),
                CHARACTERISTIC_UUID.toString(),
                command,
                callback);
    }


    public void setupNotification(BleNotifyCallback callback) {
        BleManager.getInstance().notify(
                bleDevice,
                SERVICE_UUID.toString(),
                CHARACTERISTIC_UUID.toString(),
                callback
        );
    }

    public void startMeasurement(BleWriteCallback callback) {
        // 指令格式：0xD0 0xC2 长度 类型 CRC8
        byte[] startCommand = new byte[]{(byte) 0xD0, (byte) 0xC2, 0x02, 0x01, (byte) 0xD2};
        sendCommand(startCommand, callback);
    }

    public void stopMeasurement(BleWriteCallback callback) {
        // 指令格式：0xD0 0xC2 长度 类型 CRC8
        byte[] stopCommand = new byte[]{(byte) 0xD0, (byte) 0xC2, 0x02, 0x02, (byte) 0x30};
        sendCommand(stopCommand, callback);
    }

    public void turnOffDevice(BleWriteCallback callback) {
        // 指令格式：0xD0 0xC2 长度 类型 CRC8
        byte[] turnOffCommand = new byte[]{(byte) 0xD0, (byte) 0xC2, 0x02, 0x03, (byte) 0x6E};
        sendCommand(turnOffCommand, callback);
    }

    public void disconnect() {
        if (bleDevice != null) {
            BleManager.getInstance().disconnect(bleDevice);
        }
    }

    // CRC-8/MAXIM 校验函数
    public static byte calculateCRC8(byte[] data) {
        byte crc = (byte) 0x00;
        for (byte b : data) {
            crc ^= b;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) != 0) {
                    // Masking with 0xFF before the unsigned shift stops a negative byte from being
                    // sign-extended, so a zero enters the top bit. The loop runs eight times per
                    // byte with the reflected polynomial 0x8C, and for the single byte 0x01 the
                    // result is 0x5E.
                    crc = (byte) (((crc & 0xFF) >>> 1) ^ 0x8C);
                } else {
                    crc = (byte) ((crc & 0xFF) >>> 1);
                }
            }
        }
        return crc;
    }
}
