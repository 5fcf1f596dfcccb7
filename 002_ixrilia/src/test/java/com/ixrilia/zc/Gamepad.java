/*
 * Registers a fake gamepad with Robolectric's input manager under device id 7 and builds key and
 * stick events that report that same id. Call attach before code looks the device up by ID, and
 * detach to remove it again. Both work on the shadow of the application's InputManager, which
 * input returns.
 */
package com.ixrilia.zc;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

/**
 * Test helper: a HID gamepad attached to the device, with its key and stick events.
 */
public final class Gamepad {
    public static final int ID = 7;
    public static final String URI = "hid://gamepad/" + ID;

    private Gamepad() {
    }

    /** A gamepad named "Pad" with an X/Y stick (flat 0.1) and a Z axis. */
    public static void attach() {
        // The source flags combine gamepad and joystick, so the device reports both kinds of
        // input.
        input().addInputDevice(InputDeviceBuilder.newBuilder().setId(ID).setName("Pad")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
            .addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .build());
    }

    public static void detach() {
        input().removeInputDevice(ID);
    }

    private static org.robolectric.shadows.ShadowInputManager input() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
    }

    public static KeyEvent key(int action, int keyCode) {
        // The device id is ID and the source is SOURCE_GAMEPAD, so the key appears to come from
        // the attached pad; the times, repeat count and meta state are 0.
        return new KeyEvent(0, 0, action, keyCode, 0, 0, ID, 0, KeyEvent.FLAG_FROM_SYSTEM,
            InputDevice.SOURCE_GAMEPAD);
    }

    public static MotionEvent stick(float x, float y) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        // Builds a one-pointer ACTION_MOVE event with SOURCE_JOYSTICK and device id ID, carrying x
        // and y unchanged.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] { pointer }, new MotionEvent.PointerCoords[] { coords },
            0, 0, 1, 1, ID, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
