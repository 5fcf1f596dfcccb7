package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import stubs.GattPeer;

/**
 * Stand-in for the client profile of Samsung's Bluetooth LE add-on, which cannot be had here.
 * It connects to the GattPeer at a device's address when the peer serves one of the profile's
 * services, and calls back on connection, characteristic discovery and a dropped link.
 */
public class BluetoothLEClientProfile {
    private List<BluetoothLEClientService> services = new ArrayList<BluetoothLEClientService>();

    public BluetoothLEClientProfile(Context context) {
    }

    public void registerLEProfile(ArrayList<BluetoothLEClientService> services) {
        this.services = services;
    }

    public void unregisterLEProfile() {
        services = new ArrayList<BluetoothLEClientService>();
    }

    /** Each call names its device, so the remote device is not kept. */
    public void setRemoteDevice(BluetoothDevice device) {
    }

    public boolean connectLEDevice(final BluetoothDevice device) {
        GattPeer peer = GattPeer.find(device.getAddress());
        boolean served = false;
        for (BluetoothLEClientService service : services) {
            served |= peer != null && peer.getService().equalsIgnoreCase(service.getUuid());
        }
        if (!served) {
            return false;
        }
        peer.connect(new GattPeer.Link() {
            public void notify(String handle, byte[] value) {
                for (BluetoothLEClientService service : services) {
                    service.valueChanged(handle, value);
                }
            }

            public void dropped() {
                onLEDeviceDisconnected(device);
            }
        });
        onLEDeviceConnected(device);
        return true;
    }

    public void disconnectLEDevice(BluetoothDevice device) {
        GattPeer peer = GattPeer.find(device.getAddress());
        if (peer != null && peer.isConnected()) {
            peer.disconnect();
            onLEDeviceDisconnected(device);
        }
    }

    public void discoverCharacteristics(BluetoothDevice device) {
        onDiscoverCharacteristics(device);
    }

    public void onLEDeviceConnected(BluetoothDevice device) {
    }

    public void onLEDeviceDisconnected(BluetoothDevice device) {
    }

    public void onDiscoverCharacteristics(BluetoothDevice device) {
    }
}
