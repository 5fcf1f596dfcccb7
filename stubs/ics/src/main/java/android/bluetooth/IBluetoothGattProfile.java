package android.bluetooth;

import android.os.RemoteException;

/**
 * Compile-only stand-in for the GATT profile callback of Motorola's ICS Bluetooth LE add-on,
 * which cannot be had here. It is never run.
 */
public interface IBluetoothGattProfile {
    void onValueChanged(String handle, String value) throws RemoteException;

    void onDiscoverCharacteristicsResult(String handle, boolean result) throws RemoteException;

    void onSetCharacteristicValueResult(String handle, boolean result) throws RemoteException;

    void onUpdateCharacteristicValueResult(String handle, boolean result) throws RemoteException;

    void onSetCharacteristicCliConfResult(String handle, boolean result) throws RemoteException;

    abstract class Stub implements IBluetoothGattProfile {
    }
}
