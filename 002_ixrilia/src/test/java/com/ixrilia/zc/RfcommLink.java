package com.ixrilia.zc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothSocket;

import stubs.ControllerDevice;

/**
 * Test helper: controllers bonded to Robolectric's Bluetooth adapter, and the stand-in device
 * on the other end of the socket that an RFCOMM connector opens.
 */
public final class RfcommLink {
    private RfcommLink() {
    }

    /** The Bluetooth adapter the SDK uses. */
    public static BluetoothAdapter adapter() {
        return AndroidDeviceFactory.getBluetoothAdapter();
    }

    /** Bonds a device of that name at the address; returns its btspp URI. */
    public static String bond(String address, String name) {
        BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return "btspp://" + address.replace(":", "").toLowerCase()
            + ":1;authenticate=false;encrypt=false;master=false";
    }

    /** Attaches the device to the connector's socket as soon as the connector opens one. */
    public static void attachWhenOpened(final ControllerDevice device, final IStreamConnector connector)
            throws Exception {
        final Field socketField = AndroidStreamConnector.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        new Thread() {
            public void run() {
                try {
                    BluetoothSocket socket;
                    while ((socket = (BluetoothSocket) socketField.get(connector)) == null) {
                        Thread.sleep(5);
                    }
                    ShadowBluetoothSocket link = shadowOf(socket);
                    device.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }
}
