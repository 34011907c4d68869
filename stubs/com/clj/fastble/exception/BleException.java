/*
 * Replacement for FastBle (not served by the registries), on the platform's Bluetooth LE API.
 */
package com.clj.fastble.exception;

public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
