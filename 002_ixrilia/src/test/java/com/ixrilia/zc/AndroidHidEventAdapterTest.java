package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.hid.android.HidButton;
import com.ixrilia.zc.hid.android.HidEventConfigure;
import com.ixrilia.zc.hid.android.HidEventConfigureManager;
import com.ixrilia.zc.hid.android.HidJoystick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HID gamepads: configuration on connect, and an activity's key and motion events. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHidEventAdapterTest {
    /**
     * A new controller for each test. attachGamepad attaches the gamepad and starts recording this
     * controller's events before the test body runs.
     */
    private final Controller controller = new Controller(1, Controller.TYPE_GP1);
    private EventRecorder events;

    @Before
    public void attachGamepad() {
        Gamepad.attach();
        events = EventRecorder.listenTo(controller);
    }

    @Test
    public void defaultSettingsMapTheGamepadAndTheActivitysEventsReachTheController() throws Exception {
        IxriliaActivity activity = Robolectric.buildActivity(IxriliaActivity.class).setup().get();
        controller.connect(DeviceFactory.getStreamConnector("Pad(7)", Gamepad.URI));
        events.next("connected");
        Configuration conf = controller.getConfiguration();
        // The built-in mapping gives 8 buttons, from A at index 0 to RIGHT at index 7, and one
        // joystick.
        assertEquals(8, conf.getButtonCount());
        assertEquals("A", conf.getButtonLabel(0));
        assertEquals(ButtonEvent.BUTTON_A, conf.getButtonGameAction(0));
        assertEquals("RIGHT", conf.getButtonLabel(7));
        assertEquals(1, conf.getJoystickCount());

        // The activity returns true for A, which becomes button 0 with GAME_FIRE, and false for
        // the unmapped START.
        assertTrue(activity.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        ButtonEvent fire = events.next("buttonPressed");
        assertEquals(0, fire.getButtonID());
        assertEquals(Controller.GAME_FIRE, fire.getGameAction());
        activity.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(0, events.<ButtonEvent>next("buttonReleased").getButtonID());
        // Keys the settings do not map are left to the activity.
        assertFalse(activity.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)));

        // Outside the flat zone of 0.1 the rest of the range is scaled to the whole axis.
        assertTrue(activity.dispatchGenericMotionEvent(Gamepad.stick(0.55f, -1f)));
        // With the 0.1 zone, 0.55 maps to (0.55 − 0.1) / 0.9 = 0.5 of the axis, and 0.5 × 127 =
        // 63.5 drops to 63. −1 is the axis end, −128.
        JoystickEvent stick = events.next("joystickMoved");
        assertEquals(63, stick.getX());
        assertEquals(-128, stick.getY());
        // 0.05 lies inside the zone and reads as 0, which differs from the last report and so is
        // sent.
        activity.dispatchGenericMotionEvent(Gamepad.stick(0.05f, 0f));
        stick = events.next("joystickMoved");
        assertEquals(0, stick.getX());
        assertEquals(0, stick.getY());
        // A move that stays inside the flat zone reports nothing.
        activity.dispatchGenericMotionEvent(Gamepad.stick(-0.08f, 0.02f));
        assertTrue(events.isEmpty());
        // A gamepad has no digital outputs.
        assertEquals(Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST, controller.digitalOutputActivate(5));
        controller.disconnect();
        assertFalse(events.<DisconnectEvent>next("disconnected").isUnexpected());
    }

    @Test
    public void aRuntimeConfigurationWinsAndTheDevicesRangesGiveTheJoysticks() throws Exception {
        HidEventConfigure start = new HidEventConfigure() {
            public Set<String> getInputDeviceNameSet() {
                return Collections.singleton("Pad");
            }

            public List<HidButton> getButtonList() {
                return Collections.singletonList(
                    new HidButton(ButtonEvent.BUTTON_START, "Start", KeyEvent.KEYCODE_BUTTON_START));
            }

            public List<HidJoystick> getJoystickList() {
                return new ArrayList<HidJoystick>();
            }
        };
        // The set names Pad, the device's name, so this configuration applies on connect. Its one
        // button replaces the built-in eight, while the empty joystick list leaves the joysticks
        // to the device's ranges.
        HidEventConfigureManager.addConfigure(start);
        try {
            controller.connect(DeviceFactory.getStreamConnector("Pad(7)", Gamepad.URI));
            events.next("connected");
            Configuration conf = controller.getConfiguration();
            assertEquals(1, conf.getButtonCount());
            assertEquals("Start", conf.getButtonLabel(0));
            // X and Y pair up as joystick 0; Z stands alone as joystick 1.
            assertEquals(2, conf.getJoystickCount());
            controller.disconnect();
            assertFalse(start.equals("Pad"));
        } finally {
            // Removing it in finally keeps a failed assertion from leaving it applied to the later
            // connects.
            HidEventConfigureManager.removeConfigure(start);
        }
        // A configuration without button and joystick lists takes the built-in ones.
        HidEventConfigure bare = new HidEventConfigure() {
            public Set<String> getInputDeviceNameSet() {
                return Collections.singleton("Pad");
            }

            public List<HidButton> getButtonList() {
                return null;
            }

            public List<HidJoystick> getJoystickList() {
                return null;
            }
        };
        HidEventConfigureManager.addConfigure(bare);
        try {
            controller.connect(DeviceFactory.getStreamConnector("Pad(7)", Gamepad.URI));
            // The built-in buttons reach at least index 12, CENTER, and the device's ranges again
            // give two joysticks.
            assertEquals("CENTER", controller.getConfiguration().getButtonLabel(12));
            assertEquals(2, controller.getConfiguration().getJoystickCount());
            controller.disconnect();
        } finally {
            HidEventConfigureManager.removeConfigure(bare);
        }
    }
}
