/*
 * Checks that one search lists bonded Bluetooth controllers and attached gamepads, and that
 * DeviceFactory turns each connector's name and URI back into the right connector class.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;


import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceSearchTest {
    @Test
    public void listsBondedControllersAndAttachedGamepads() throws Exception {
        BluetoothDevice controller = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(controller).setName("Ixrilia JS1");
        // The headset is bonded too but must not appear, so the list holds one of the two bonded
        // devices.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(controller);
        bonded.add(headset);
        shadowOf(AndroidDeviceFactory.getBluetoothAdapter()).setBondedDevices(bonded);

        Context context = RuntimeEnvironment.getApplication();
        InputManager input = context.getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Pad")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        // Screen reports a joystick source but no gamepad source, and must be left out.
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(8).setName("Screen")
            .setSources(InputDevice.SOURCE_TOUCHSCREEN | InputDevice.SOURCE_JOYSTICK).build());

        IDeviceSearch search = DeviceFactory.getDeviceSearch();
        // A null progress monitor is accepted. The Bluetooth entry must come before the gamepad.
        search.findDevices(null);
        Vector found = search.getStreamConnectorList();
        assertEquals(2, found.size());
        IStreamConnector bluetooth = (IStreamConnector) found.elementAt(0);
        // The name adds the address's last three bytes, AA:BB:CC as AABBCC. The URI holds the
        // whole address in lower case without colons, on channel 1. The gamepad's name and URI
        // carry its input device id, 7.
        assertEquals("Ixrilia JS1(AABBCC)", bluetooth.getName());
        assertEquals("btspp://001122aabbcc:1;authenticate=false;encrypt=false;master=false",
            bluetooth.getUri());
        IStreamConnector gamepad = (IStreamConnector) found.elementAt(1);
        assertEquals("Pad(7)", gamepad.getName());
        assertEquals("hid://gamepad/7", gamepad.getUri());
    }

    @Test
    public void factoryGivesTheConnectorTheUriNames() throws Exception {
        // The class follows the URI scheme: btspp gives AndroidStreamConnector, hid gives
        // AndroidHidEventAdapter, and socket gives null.
        assertTrue(DeviceFactory.getStreamConnector("Ixrilia JS1(AABBCC)",
            "btspp://001122aabbcc:1;authenticate=false;encrypt=false;master=false")
            instanceof AndroidStreamConnector);
        IStreamConnector gamepad = DeviceFactory.getStreamConnector("Pad(7)", "hid://gamepad/7");
        assertTrue(gamepad instanceof AndroidHidEventAdapter);
        assertEquals("Pad(7)", gamepad.getName());
        assertNull(DeviceFactory.getStreamConnector("Pad", "socket://pad"));
    }
}
