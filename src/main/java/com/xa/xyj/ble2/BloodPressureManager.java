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
    private static final UUID SERVICE_UUID = UUID.fromString(""); //在此处填入设备的服务UUID
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString(""); //在此处填入设备的特征UUID

    private BleDevice bleDevice;

    private String deviceName = ""; //在此处填入您的设备名称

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
                if (null != result.getName()) {
                    Log.d(TAG, "BleDevice: " + result.getName());
                    if (result.getName().equals(deviceName)) {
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
        // 使用您提供的具体指令
        byte[] startCommand = new byte[]{};
        sendCommand(startCommand, callback);
    }

    public void stopMeasurement(BleWriteCallback callback) {
        // 使用您提供的具体指令
        byte[] stopCommand = new byte[]{};
        sendCommand(stopCommand, callback);
    }

    public void turnOffDevice(BleWriteCallback callback) {
        // 使用您提供的具体指令
        byte[] turnOffCommand = new byte[]{};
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
                    crc = (byte) ((crc >>> 1) ^ 0x8C);
                } else {
                    crc = (byte) (crc >>> 1);
                }
            }
        }
        return crc;
    }
}
