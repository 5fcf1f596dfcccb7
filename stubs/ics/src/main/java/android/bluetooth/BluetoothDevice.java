package android.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Compile-only stand-in for android.bluetooth.BluetoothDevice as the vendor Bluetooth LE add-ons
 * extend it: Motorola's ICS add-on (getBluetoothDeviceType, getGattServices) and Samsung's
 * (getDeviceType, isLEDeviceConnected, getRemoteServicePaths), beside the platform members the
 * LE connectors call. It is never run: the real class stands in its place at run time.
 */
public final class BluetoothDevice implements Parcelable {
    public static final int BOND_NONE = 10;
    public static final int BOND_BONDED = 12;
    public static final String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
    public static final String EXTRA_UUID = "android.bluetooth.device.extra.UUID";
    public static final String ACTION_ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
    public static final String ACTION_ACL_DISCONNECTED =
        "android.bluetooth.device.action.ACL_DISCONNECTED";
    public static final String ACTION_BOND_STATE_CHANGED =
        "android.bluetooth.device.action.BOND_STATE_CHANGED";

    private BluetoothDevice() {
    }

    private static RuntimeException stub() {
        return new RuntimeException("compile-only stand-in");
    }

    public String getAddress() {
        throw stub();
    }

    public String getName() {
        throw stub();
    }

    public int getBondState() {
        throw stub();
    }

    public BluetoothClass getBluetoothClass() {
        throw stub();
    }

    public boolean createBond() {
        throw stub();
    }

    public boolean removeBond() {
        throw stub();
    }

    /** Motorola ICS add-on: "LE" for a low energy device. */
    public String getBluetoothDeviceType() {
        throw stub();
    }

    /** Motorola ICS add-on: starts the search for the device's GATT services. */
    public boolean getGattServices(UUID uuid) {
        throw stub();
    }

    /** Samsung add-on: 1 for a low energy device. */
    public int getDeviceType() {
        throw stub();
    }

    /** Samsung add-on. */
    public boolean isLEDeviceConnected() {
        throw stub();
    }

    /** Samsung add-on. */
    public String[] getRemoteServicePaths() {
        throw stub();
    }

    public int describeContents() {
        throw stub();
    }

    public void writeToParcel(Parcel out, int flags) {
        throw stub();
    }
}
