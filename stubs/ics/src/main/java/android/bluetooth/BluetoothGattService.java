package android.bluetooth;

import android.os.ParcelUuid;

/**
 * Compile-only stand-in for the GATT service of Motorola's ICS Bluetooth LE add-on, which
 * cannot be had here and differs from the platform class of that name. It is never run.
 */
public class BluetoothGattService {
    public BluetoothGattService(BluetoothDevice device, ParcelUuid uuid, String path,
            IBluetoothGattProfile callback) {
        throw stub();
    }

    private static RuntimeException stub() {
        return new RuntimeException("compile-only stand-in");
    }

    public boolean discoverCharacteristics() {
        throw stub();
    }

    public String[] getCharacteristics() {
        throw stub();
    }

    public ParcelUuid getCharacteristicUuid(String handle) {
        throw stub();
    }

    public String getCharacteristicClientConf(String handle) {
        throw stub();
    }

    public boolean setCharacteristicClientConf(String handle, int config) {
        throw stub();
    }

    public boolean registerWatcher() {
        throw stub();
    }

    public boolean deregisterWatcher() {
        throw stub();
    }

    public boolean writeCharacteristicRaw(String handle, byte[] value, boolean waitForResponse) {
        throw stub();
    }

    public void close() {
        throw stub();
    }
}
