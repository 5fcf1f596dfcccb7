/*
 * Exercises UnityPlugin the way a game's scripts call it: controllers are found and addressed by
 * index, connected into numbered slots, polled per frame, configured for HID gamepads, and tied to
 * the player activity. Before each test the bond list is emptied, one controller is bonded and
 * Gamepad.attach adds a HID gamepad. A search therefore finds two controllers: the bonded one at
 * index 0 and the gamepad at index 1. The plugin comes from getUnityPlugin and is shared, so
 * cleanup runs after every test.
 */
package com.ixrilia.zc.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;

import com.ixrilia.zc.Gamepad;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.MainLooper;
import com.ixrilia.zc.RfcommLink;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.hid.android.HidEventConfigure;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;
import com.ixrilia.zc.ui.android.UnityPluginHidDeviceCheckDialog;

import java.util.HashSet;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ControllerDevice;

/** The plug-in's calls, as a Unity game's scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private final UnityPlugin plugin = UnityPlugin.getUnityPlugin();
    private final ControllerDevice device = new ControllerDevice("Ixrilia JS1");

    @Before
    public void controllers() {
        // Replacing the bonded set with an empty one drops bonds left by earlier tests before the
        // single bond is added.
        shadowOf(RfcommLink.adapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        RfcommLink.bond("00:11:22:AA:BB:50", "Ixrilia JS1");
        Gamepad.attach();
    }

    @After
    public void cleanup() {
        plugin.cleanup();
    }

    /** Connects slot 1 to the stand-in device, the first controller found. */
    private void connectDevice() throws Exception {
        assertEquals(2, plugin.findAvailableControllers());
        IStreamConnector found = (IStreamConnector) DeviceFactory.getDeviceSearch()
            .getStreamConnectorList().elementAt(0);
        // The device is attached to the first found connector's link when that link opens, so
        // connect(1, 0) reaches the ControllerDevice. connect runs under whileLooping and must
        // return true.
        RfcommLink.attachWhenOpened(device, found);
        assertTrue(MainLooper.whileLooping(() -> plugin.connect(1, 0)));
        // The connected event, which sizes the slot, may come just after connect returns.
        MainLooper.waitFor(() -> plugin.isConnected(1));
    }

    @Test
    public void foundControllersAreNamedAndAddressedByIndex() {
        assertEquals(2, plugin.findAvailableControllers());
        // A name is the device name plus the last six address digits, so 00:11:22:AA:BB:50 gives
        // (AABB50). The gamepad reports an all-zero address. Indexes outside 0..1 give null.
        assertEquals("Ixrilia JS1(AABB50)", plugin.getControllerName(0));
        assertEquals("00:11:22:AA:BB:50", plugin.getControllerAddr(0));
        assertEquals("Pad(7)", plugin.getControllerName(1));
        assertEquals("00:00:00:00:00:00", plugin.getControllerAddr(1));
        assertNull(plugin.getControllerName(2));
        assertNull(plugin.getControllerAddr(-1));
    }

    @Test
    public void slotsConnectAndDisconnect() throws Exception {
        assertEquals(2, plugin.findAvailableControllers());
        // Slots 0 and 8 are refused, and slot 2 takes the gamepad. Slot 3 is then refused because
        // the gamepad is in use, and getError for slot 3 returns the code checked here.
        assertFalse(plugin.connect(0, 1));
        assertFalse(plugin.connectAsync(8, 1));
        assertTrue(plugin.connect(2, 1));
        assertTrue(plugin.isConnected(2));
        // The gamepad is taken: another slot cannot have it.
        assertFalse(plugin.connect(3, 1));
        assertEquals(3, plugin.getError(3));
        // disconnectAsync returns before the slot is free, so the test waits. A disconnect the
        // plugin asked for is not unexpected, while device.drop below is.
        plugin.disconnectAsync(2);
        MainLooper.waitFor(() -> !plugin.isConnected(2));
        assertFalse(plugin.isUnexpected(2));

        connectDevice();
        assertTrue(plugin.isConnected(1));
        device.drop();
        MainLooper.waitFor(() -> !plugin.isConnected(1));
        assertTrue(plugin.isUnexpected(1));

        // connectAsync returns true before the slot is connected, hence the wait. Plain disconnect
        // has finished by the time it returns.
        assertTrue(plugin.connectAsync(4, 1));
        MainLooper.waitFor(() -> plugin.isConnected(4));
        plugin.disconnect(4);
        assertFalse(plugin.isConnected(4));
    }

    @Test
    public void pollingGivesTheControllersStateLatchedPerFrame() throws Exception {
        connectDevice();
        // The counts and labels come from the handshake configuration: button 4 is labelled Fire
        // and maps to button code BUTTON_A.
        assertEquals(8, plugin.getButtonCount(1));
        assertEquals(1, plugin.getJoystickCount(1));
        assertEquals(ButtonEvent.BUTTON_A, plugin.getButtonCode(1, 4));
        assertEquals("Fire", plugin.getButtonLabel(1, 4));
        assertFalse(plugin.isHidKeyboard(1));

        device.press(4);
        device.moveJoystick(0, 127, -128);
        device.setBatteryLevel(70);
        // The three reports arrive in order, so once the battery shows 70 the earlier button and
        // joystick reports have been applied too.
        MainLooper.waitFor(() -> plugin.getBatteryStatus(1)[0] == 70);
        assertTrue(plugin.getButton(1, 4));
        assertTrue(plugin.getButtonByButtonCode(1, ButtonEvent.BUTTON_A));
        // x 127 gives 1.0, and y -128 also gives 1.0, so the y axis is reversed. The wider
        // tolerance on y allows for the uneven ends of -128..127.
        assertEquals(1.0f, plugin.getX(1, 0), 0.001f);
        assertEquals(1.0f, plugin.getY(1, 0), 0.01f);
        // The array is {current, maximum, minimum, warning}.
        assertArrayEquals(new int[] { 70, 100, 0, 20 }, plugin.getBatteryStatus(1));

        // The press shows as "down" from the frame after it until the next frame.
        assertFalse(plugin.getButtonDown(1, 4));
        // clearButtonDownAndUpFlag marks a frame boundary. It turns the presses and releases since
        // the last call into down and up flags and drops the old flags, so after the release the
        // next call clears down and sets up.
        plugin.clearButtonDownAndUpFlag();
        assertTrue(plugin.getButtonDown(1, 4));
        assertTrue(plugin.getButtonDownByButtonCode(1, ButtonEvent.BUTTON_A));
        device.release(4);
        MainLooper.waitFor(() -> !plugin.getButton(1, 4));
        plugin.clearButtonDownAndUpFlag();
        assertFalse(plugin.getButtonDown(1, 4));
        assertTrue(plugin.getButtonUp(1, 4));
        assertTrue(plugin.getButtonUpByButtonCode(1, ButtonEvent.BUTTON_A));
        // No error is recorded for a slot that connected and worked.
        assertEquals(0, plugin.getError(1));
    }

    @Test
    public void scriptsConfigureHidGamepads() throws Exception {
        // The XML maps the Android key KEYCODE_BUTTON_B to BUTTON_B, labelled B, for devices named
        // Stick.
        assertTrue(plugin.setHidEventConfiguration("<HIDConfigurations><HIDDeviceConfig>"
            + "<DeviceName value=\"Stick\" /><ButtonList>"
            + "<Button buttonCode=\"BUTTON_B\" androidKeyCode=\"KEYCODE_BUTTON_B\" label=\"B\" />"
            + "</ButtonList></HIDDeviceConfig></HIDConfigurations>"));
        assertNotNull(plugin.findHidEventConfigure("Stick"));

        // The extra argument 2 makes an arcade entry, which takes arcade mappings and refuses
        // plain button mappings with -1. A plain entry refuses arcade mappings and unknown button
        // names the same way.
        Object arcade = plugin.createHidEventConfigureEntry(new String[] { "Pad" }, 2);
        assertEquals(-1, plugin.addButtonMapping(arcade, "BUTTON_A", "KEYCODE_BUTTON_A", "A"));
        assertEquals(0, plugin.addArcadeButtonMapping(arcade, "BUTTON_A", "ARCADE_KEY_WE", "A"));

        Object pad = plugin.createHidEventConfigureEntry(new String[] { "Pad" });
        assertEquals(-1, plugin.addArcadeButtonMapping(pad, "BUTTON_A", "ARCADE_KEY_WE", "A"));
        assertEquals(-1, plugin.addButtonMapping(pad, "NO_SUCH_BUTTON", "KEYCODE_BUTTON_A", "A"));
        assertEquals(0, plugin.addButtonMapping(pad, "BUTTON_START", "KEYCODE_BUTTON_START", "Start"));
        // One joystick, reading AXIS_X and AXIS_Y, each ranging from -1 to 1.
        assertEquals(0, plugin.addJoystickSetting(pad, "AXIS_X", -1, 1, 0, "AXIS_Y", -1, 1, 0));
        assertTrue(plugin.addHidEventConfigureEntry(pad));
        HidEventConfigure found = plugin.findHidEventConfigure("Pad");
        assertEquals(-1f, found.getJoystickList().get(0).getMinX(), 0);
        assertEquals(1f, found.getJoystickList().get(0).getMaxX(), 0);
        // The entry is removed in finally so the shared plugin does not keep it for later tests.
        try {
            // A gamepad connected now reports through the mapping.
            assertEquals(2, plugin.findAvailableControllers());
            assertTrue(plugin.connect(1, 1));
            // Under the Pad entry the gamepad has only the one mapped button, Start, as button 0.
            assertEquals(1, plugin.getButtonCount(1));
            assertEquals("Start", plugin.getButtonLabel(1, 0));
            IxriliaUnityPlayerActivity activity =
                Robolectric.buildActivity(IxriliaUnityPlayerActivity.class).setup().get();
            // Key and motion events reach the plugin through the player activity's dispatch
            // methods.
            activity.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
            assertTrue(plugin.getButtonByButtonCode(1, ButtonEvent.BUTTON_START));
            activity.dispatchGenericMotionEvent(Gamepad.stick(-1f, 0f));
            assertEquals(-1.0f, plugin.getX(1, 0), 0.01f);
        } finally {
            assertTrue(plugin.removeHidEventConfigure(found));
            assertNull(plugin.findHidEventConfigure("Pad"));
        }
    }

    @Test
    public void playerActivityRegistersWhileResumedAndShowsTheCheckDialog() throws Exception {
        // setup resumes the activity, which registers it as the current activity; pause below
        // clears that.
        ActivityController<IxriliaUnityPlayerActivity> player =
            Robolectric.buildActivity(IxriliaUnityPlayerActivity.class).setup();
        assertEquals(player.get(), com.ixrilia.zc.IxriliaActivityManager.getActivity());
        // waitForUserChoice blocks until the dialog is answered, so it runs on its own thread
        // while the test answers the dialog.
        FutureTask<Boolean> check =
            new FutureTask<Boolean>(() -> HidDeviceCheckDialog.waitForUserChoice(Gamepad.ID));
        new Thread(check).start();
        MainLooper.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnityPluginHidDeviceCheckDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A full ENTER press, down then up, answers the dialog, and the choice returned is false.
        dialog.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialog.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        MainLooper.waitFor(check::isDone);
        assertFalse(check.get());

        player.pause();
        assertNull(com.ixrilia.zc.IxriliaActivityManager.getActivity());
    }
}
