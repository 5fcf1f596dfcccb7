package android.server;

/**
 * Stand-in for the system part of Motorola's Bluetooth LE add-on (Android 2.3), which cannot be
 * had here; its presence is what tells that add-on is installed.
 */
public class BluetoothGattService {
}
