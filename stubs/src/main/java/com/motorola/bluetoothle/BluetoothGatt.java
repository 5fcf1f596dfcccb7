package com.motorola.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.Arrays;

import stubs.GattPeer;

/**
 * Stand-in for the GATT client of Motorola's Bluetooth LE add-on (Android 2.3), which cannot be
 * had here. It serves the GattPeer at a device's address: it reports the connection and the
 * characteristics as the add-on's broadcasts, enables notifications, takes writes, and hands
 * the peer's notifications to the connection's callback.
 */
public class BluetoothGatt {
    private static final String PREFIX = "com.motorola.bluetoothle.bluetoothgatt.";

    private final Context context;

    public BluetoothGatt(Context context) {
        this.context = context;
    }

    public String[] getGattPrimaryServices(BluetoothDevice device) {
        GattPeer peer = GattPeer.find(device.getAddress());
        return peer == null ? null : new String[] { peer.getService() };
    }

    public boolean connectGatt(final BluetoothDevice device, String service,
            final IBluetoothGattCallback callback) {
        final GattPeer peer = peer(device, service);
        if (peer == null) {
            return false;
        }
        peer.connect(new GattPeer.Link() {
            public void notify(String handle, byte[] value) {
                try {
                    callback.notificationGattCb(device, peer.getService(), handle, value);
                } catch (RemoteException e) {
                    // the client has gone
                }
            }

            public void dropped() {
                context.sendBroadcast(intent(device, "action.GATT_DISCONNECTED"));
            }
        });
        Intent connected = intent(device, "action.GATT_CONNECTED");
        connected.putExtra(PREFIX + "extra.CONNECT_RESULT", true);
        context.sendBroadcast(connected);
        return true;
    }

    public void readGattCharacteristics(BluetoothDevice device, String service) {
        GattPeer peer = peer(device, service);
        if (peer != null && peer.isConnected()) {
            Intent found = intent(device, "action.GATT_CHARACTERISTICS_GET");
            found.putExtra(PREFIX + "extra.CHARCATERISTICS_UUIDS", peer.getUuids());
            found.putExtra(PREFIX + "extra.CHARCATERISTICS_HANDLE", peer.getHandles());
            context.sendBroadcast(found);
        }
    }

    /** Bit 0 of the client configuration turns the characteristic's notifications on. */
    public boolean writeGattConfigurationDesc(BluetoothDevice device, String service, String handle,
            byte[] value, int length) {
        GattPeer peer = peer(device, service);
        if (peer == null || length < 1) {
            return false;
        }
        peer.setNotifying(handle, (value[0] & 1) != 0);
        return true;
    }

    public boolean writeGattCharacteristicValue(BluetoothDevice device, String service,
            String handle, byte[] value, int length) {
        GattPeer peer = peer(device, service);
        return peer != null && peer.write(handle, Arrays.copyOf(value, length));
    }

    public void disconnectGatt(BluetoothDevice device, String service) {
        GattPeer peer = peer(device, service);
        if (peer != null && peer.isConnected()) {
            peer.disconnect();
            context.sendBroadcast(intent(device, "action.GATT_DISCONNECTED"));
        }
    }

    /** The peer at the device's address, if it serves the service. */
    private static GattPeer peer(BluetoothDevice device, String service) {
        GattPeer peer = GattPeer.find(device.getAddress());
        return peer != null && peer.getService().equalsIgnoreCase(service) ? peer : null;
    }

    private static Intent intent(BluetoothDevice device, String action) {
        Intent intent = new Intent(PREFIX + action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        return intent;
    }
}
