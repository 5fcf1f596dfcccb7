package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event that indicates the charge level of the battery of the Ixrilia.
 */
public final class BatteryEvent extends ControllerEvent {

    private int level;
    private int minimum;
    private int maximum;
    private int warning;

    /**
     * Creates the <tt>BatteryEvent</tt>.
     * 
     * @param controller
     *            the controller firing the event
     * @param level
     *            the approximated charge level of the battery.
     * @param maximum
     *            the maximum level
     * @param warning
     *            the warning level
     * @param minimum
     *            the minimum level
     */
    public BatteryEvent(Controller controller, int level, int maximum, int warning, int minimum) {
        // Values are stored as passed. Level is not clamped here and the order of minimum and
        // maximum is not checked, so the caller has to supply consistent numbers.
        super(controller);
        this.level = level;
        this.minimum = minimum;
        this.maximum = maximum;
        this.warning = warning;
    }

    /** Returns the charge level of the battery. */
    public int getCurrentLevel() {
        return level;
    }

    /** Returns the maximum level. */
    public int getMaximumLevel() {
        return maximum;
    }

    /** Returns the warning level. */
    public int getWarningLevel() {
        return warning;
    }

    /** Returns the minimum level. */
    public int getMinimumLevel() {
        return minimum;
    }
}
