package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Base class for all of the Ixrilia controller events. This class has a
 * reference to the {@link com.ixrilia.zc.Controller}
 * object which is the source of the event.
 */
public class ControllerEvent {

    /**
     * The controller that fired the event.
     */
    public Controller controller;

    /**
     * Creates an instance of <tt>ControllerEvent</tt>.
     * 
     * @param controller
     *            the controller that fired the event.
     */
    public ControllerEvent(Controller controller) {
        this.controller = controller;
    }

    /**
     * Returns the controller that fired the event.
     * 
     * @return The controller that fired the event.
     */
    public Controller getController() {
        return controller;
    }

    /**
     * Scales a value from the range <tt>[oldMin, oldMax]</tt> to the
     * range <tt>[newMin, newMax]</tt>.
     * 
     * @param value
     *            the value to convert
     * @param oldMin
     *            the old minimum value
     * @param oldMax
     *            the old maximum value
     * @param newMin
     *            the new minimum value
     * @param newMax
     *            the new maximum value
     * @return the value in the new range
     */
    public static int scale(int value, int oldMin, int oldMax, int newMin, int newMax) {
        // If oldMin equals oldMax, then 0f / 0 is NaN, the cast gives 0, and the result is newMin.
        value = (value < oldMin) ? oldMin : (value > oldMax) ? oldMax : value;
        // Differences are taken in long, so that the full int range of a 32 bit axis fits.
        long offset = (long) value - oldMin;
        long oldRange = (long) oldMax - oldMin;
        long newRange = (long) newMax - newMin;
        // Example: scale(50, 0, 100, -128, 127) computes 50 / 100 * 255 = 127.5, which rounds to
        // 128, so the result is -128 + 128 = 0.
        value = newMin + round((float) offset / oldRange * newRange);
        // Keeps the result inside [newMin, newMax] even after rounding up.
        value = (value < newMin) ? newMin : (value > newMax) ? newMax : value;
        return value;
    }

    /**
     * Returns the value of a float rounded to the nearest int, with halves
     * rounded up.
     */
    public static int round(float x) {
        // Halves go toward positive infinity: 2.5 becomes 3, and -2.5 becomes -2.
        return (int) Math.floor(x + .5);
    }
}
