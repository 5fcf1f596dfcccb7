package com.motorola.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

/**
 * Stand-in for the callback of Motorola's Bluetooth LE add-on (Android 2.3), which cannot be had
 * here: indications and notifications of a characteristic's value.
 */
public interface IBluetoothGattCallback {
    void indicationGattCb(BluetoothDevice device, String uuid, String handle, String[] value)
        throws RemoteException;

    void notificationGattCb(BluetoothDevice device, String uuid, String handle, byte[] value)
        throws RemoteException;

    abstract class Stub implements IBluetoothGattCallback {
    }
}
