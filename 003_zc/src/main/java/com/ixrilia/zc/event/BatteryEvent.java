package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event that indicates the charge level of the battery of the Ixrilia.
 */
public final class BatteryEvent extends ControllerEvent {

    private int level;
    private int minimum;
    private int maximum;
    private int status;

    /**
     * Creates the <tt>BatteryEvent</tt>.
     * 
     * @param controller
     *            the controller firing the event
     * @param level
     *            the approximated charge level of the battery.
     * @param minimum
     *            the minimum level
     * @param maximum
     *            the maximum level
     * @param status
     *            the battery status.
     */
    public BatteryEvent(Controller controller, int level, int minimum, int maximum, int status) {
        // Values are stored as passed. Level is not clamped here and the order of minimum and
        // maximum is not checked, so the caller has to supply consistent numbers.
        super(controller);
        this.level = level;
        this.minimum = minimum;
        this.maximum = maximum;
        this.status = status;
    }
}
