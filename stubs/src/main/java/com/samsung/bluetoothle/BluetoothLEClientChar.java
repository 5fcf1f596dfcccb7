package com.samsung.bluetoothle;

/**
 * Stand-in for a characteristic of Samsung's Bluetooth LE add-on, which cannot be had here: its
 * path (the peer's handle) and value.
 */
public class BluetoothLEClientChar {
    private final String path;
    private byte[] value;

    BluetoothLEClientChar(String path) {
        this.path = path;
    }

    public String getCharPath() {
        return path;
    }

    /** Writing the configuration, whatever it holds, turns the notifications on. */
    public void setClientConfigDesc(byte[] config) {
    }

    public void setCharValue(byte[] value) {
        this.value = value;
    }

    /** The value, as the add-on spells the name. */
    public byte[] getCharVaule() {
        return value;
    }
}
