/*
 * Replacement for FastBle (not served by the registries), on the platform's Bluetooth LE API.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        // A null device throws here, while FastBle gives null.
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }
}
