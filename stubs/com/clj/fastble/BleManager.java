/*
 * Replacement for FastBle (not served by the registries), on the platform's Bluetooth LE API:
 * scanning, connecting with service discovery, split writes and notifications. Callbacks come
 * from the platform's threads; callers move their screen work to the UI thread themselves.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_TIMEOUT = 10000;

    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final List<BleDevice> scanResults = new ArrayList<>();
    private Application context;
    private boolean enableLog;
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    private BleScanCallback bleScanCallback;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Only the application is stored here; FastBle's init also looks up the Bluetooth manager and
     * adapter.
     */
    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    private void log(String msg) {
        if (enableLog) {
            Log.d(TAG, msg);
        }
    }

    // ===== 扫描 =====

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> found(result.getDevice()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            cancelScan();
        }
    };

    private final Runnable scanTimeout = this::cancelScan;

    private void found(BluetoothDevice device) {
        if (bleScanCallback == null) {
            return;
        }
        for (BleDevice found : scanResults) {
            if (found.getMac().equals(device.getAddress())) {
                return;
            }
        }
        BleDevice bleDevice = new BleDevice(device);
        scanResults.add(bleDevice);
        log("found " + bleDevice.getName() + " " + bleDevice.getMac());
        bleScanCallback.onScanning(bleDevice);
    }

    public void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || bleScanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        scanResults.clear();
        bleScanCallback = callback;
        callback.onScanStarted(true);
        // The scan always stops after a fixed 10 s here, while FastBle takes the scan timeout from
        // its scan rule, where 10 s is only the default.
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        scanner.startScan(scanCallback);
    }

    public void cancelScan() {
        BleScanCallback callback = bleScanCallback;
        if (callback == null) {
            return;
        }
        bleScanCallback = null;
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        callback.onScanFinished(new ArrayList<>(scanResults));
    }

    // ===== 连接 =====

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        callback.onStartConnect();
        handler.postDelayed(connection.connectTimeout, connectOverTime);
        connection.connectGatt();
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null && connection.gatt != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(uuidService, uuidWrite);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("this characteristic not found"));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += splitWriteNum) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + splitWriteNum)));
        }
        connection.writeCallback = callback;
        connection.packets = packets;
        connection.packetIndex = 0;
        connection.writeNext(characteristic);
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(uuidService, uuidNotify);
        if (characteristic == null) {
            callback.onNotifyFailure(new BleException("this characteristic not found"));
            return;
        }
        if (!connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("gatt setCharacteristicNotification fail"));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            callback.onNotifyFailure(new BleException("descriptor equals null"));
            return;
        }
        connection.notifyCharacteristic = characteristic;
        connection.notifyCallback = callback;
        handler.postDelayed(connection.notifyTimeout, operateTimeout);
        boolean ok;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ok = connection.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            ok = connection.gatt.writeDescriptor(descriptor);
        }
        if (!ok && connection.notifyCallback == callback) {
            connection.notifyFailure(new BleException("gatt writeDescriptor fail"));
        }
    }

    private class Connection extends BluetoothGattCallback {

        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean finished;
        boolean activeDisconnect;
        int retries;

        List<byte[]> packets;
        int packetIndex;
        BleWriteCallback writeCallback;

        BluetoothGattCharacteristic notifyCharacteristic;
        BleNotifyCallback notifyCallback;
        boolean notifyEnabled;

        final Runnable connectTimeout = () -> {
            if (gatt != null) {
                gatt.close();
            }
            connectFail(new BleException("connect timeout"));
        };
        final Runnable writeTimeout = () -> writeFailure(new BleException("write timeout"));
        final Runnable notifyTimeout = () -> notifyFailure(new BleException("notify timeout"));

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void connectGatt() {
            log("connect " + device.getMac() + ", try " + (retries + 1));
            gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = connected ? gatt.getService(UUID.fromString(uuidService)) : null;
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (finished) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                if (connected) {
                    finished = true;
                    connections.remove(device.getMac());
                    callback.onDisConnected(activeDisconnect, device, gatt, status);
                } else if (retries < reConnectCount) {
                    retries++;
                    handler.postDelayed(this::connectGatt, reConnectInterval);
                } else {
                    connectFail(new BleException("gatt connect fail, status " + status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (finished || connected) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeCallbacks(connectTimeout);
                connected = true;
                // onConnectSuccess runs on the platform's Bluetooth thread in this stub, while
                // FastBle posts its connect callbacks to the main thread.
                callback.onConnectSuccess(device, gatt, status);
            } else {
                gatt.disconnect();
            }
        }

        private void connectFail(BleException exception) {
            if (finished) {
                return;
            }
            finished = true;
            handler.removeCallbacks(connectTimeout);
            connections.remove(device.getMac());
            log("connect fail: " + exception.getDescription());
            callback.onConnectFail(device, exception);
        }

        void writeNext(BluetoothGattCharacteristic characteristic) {
            handler.postDelayed(writeTimeout, operateTimeout);
            BleWriteCallback current = writeCallback;
            byte[] packet = packets.get(packetIndex);
            boolean ok;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = gatt.writeCharacteristic(characteristic, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            } else {
                characteristic.setValue(packet);
                ok = gatt.writeCharacteristic(characteristic);
            }
            if (!ok && writeCallback == current) {
                writeFailure(new BleException("gatt writeCharacteristic fail"));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback current = writeCallback;
            if (current == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeFailure(new BleException("gatt write status " + status));
                return;
            }
            handler.removeCallbacks(writeTimeout);
            byte[] written = packets.get(packetIndex++);
            boolean more = packetIndex < packets.size();
            if (!more) {
                writeCallback = null;
            }
            current.onWriteSuccess(packetIndex, packets.size(), written);
            if (more) {
                writeNext(characteristic);
            }
        }

        private void writeFailure(BleException exception) {
            handler.removeCallbacks(writeTimeout);
            BleWriteCallback current = writeCallback;
            writeCallback = null;
            if (current != null) {
                current.onWriteFailure(exception);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (notifyCallback == null || notifyEnabled || descriptor.getCharacteristic() != notifyCharacteristic) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeCallbacks(notifyTimeout);
                notifyEnabled = true;
                notifyCallback.onNotifySuccess();
            } else {
                notifyFailure(new BleException("gatt descriptor write status " + status));
            }
        }

        private void notifyFailure(BleException exception) {
            handler.removeCallbacks(notifyTimeout);
            BleNotifyCallback current = notifyCallback;
            notifyCallback = null;
            notifyCharacteristic = null;
            if (current != null) {
                current.onNotifyFailure(exception);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (notifyEnabled && characteristic.getUuid().equals(notifyCharacteristic.getUuid())) {
                notifyCallback.onCharacteristicChanged(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // From Android 13 on, the platform hands the value to the overload above as well.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
            }
        }
    }
}
