/*
 * Immutable pair of a device name and address, set once in the constructor and only read back
 * through the two getters.
 */
package com.belvovio.ddna.model;

/**
 * The paired device kept in the "deviceconfig" preferences.
 */
public class BluetoothDeviceInfo {
    private final String name;
    private final String address;

    public BluetoothDeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
