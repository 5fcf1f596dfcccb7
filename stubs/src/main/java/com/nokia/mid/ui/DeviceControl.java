package com.nokia.mid.ui;

/**
 * Stand-in for the handset's backlight control, which the emulator's screen has no use for:
 * the level asked for is taken and nothing is changed.
 */
public final class DeviceControl {
    private DeviceControl() {
    }

    public static void setLights(int light, int level) {
    }
}
