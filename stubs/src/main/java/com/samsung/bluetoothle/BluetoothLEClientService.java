package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;

import stubs.GattPeer;

/**
 * Stand-in for a client service of Samsung's Bluetooth LE add-on, which cannot be had here. It
 * finds the characteristics of the GattPeer at a device's address, turns their notifications on,
 * writes to them, and while its watcher is registered hands on the peer's notifications, the
 * value as hex text, two characters a byte.
 */
public class BluetoothLEClientService {
    private final String uuid;
    private GattPeer peer;
    private boolean watching;

    public BluetoothLEClientService(String uuid) {
        this.uuid = uuid;
    }

    public BluetoothLEClientChar getCharbyUUID(BluetoothDevice device, String charUuid) {
        peer = GattPeer.find(device.getAddress());
        String handle = peer == null ? null : peer.handleOf(charUuid);
        return handle == null ? null : new BluetoothLEClientChar(handle);
    }

    public void writeClientConfigDesc(BluetoothLEClientChar characteristic) {
        if (peer != null) {
            peer.setNotifying(characteristic.getCharPath(), true);
        }
    }

    public boolean registerWatcher() {
        watching = true;
        return peer != null;
    }

    public boolean unregisterWatcher() {
        watching = false;
        return peer != null;
    }

    public void writeCharValue(BluetoothLEClientChar characteristic, int writeType) {
        boolean written = peer != null
            && peer.write(characteristic.getCharPath(), characteristic.getCharVaule());
        onWriteCharValue(characteristic, written ? null : "write failed");
    }

    /** Called with a notified characteristic. */
    public void onWatcherValueChanged(BluetoothLEClientChar characteristic) {
    }

    /** Called when a write has ended; error is null when it worked. */
    public void onWriteCharValue(BluetoothLEClientChar characteristic, String error) {
    }

    String getUuid() {
        return uuid;
    }

    void valueChanged(String handle, byte[] value) {
        if (watching) {
            StringBuilder text = new StringBuilder();
            for (byte b : value) {
                text.append(String.format("%02x", b & 0xFF));
            }
            BluetoothLEClientChar characteristic = new BluetoothLEClientChar(handle);
            characteristic.setCharValue(text.toString().getBytes());
            onWatcherValueChanged(characteristic);
        }
    }
}
