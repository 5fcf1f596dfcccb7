package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event that indicates the position of a joystick of the controller. The
 * raw position is given with the value range of each axis.
 */
public final class JoystickEvent extends ControllerEvent {

    private final int joystickId;
    private final int x;
    private final int y;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;

    /**
     * Creates the <tt>JoystickEvent</tt>.
     * 
     * @param controller
     *            the controller that fired the event
     * @param joystickId
     *            the number of the joystick
     * @param x
     *            the raw X axis value, in <tt>[minX, maxX]</tt>
     * @param y
     *            the raw Y axis value, in <tt>[minY, maxY]</tt>
     */
    public JoystickEvent(Controller controller, int joystickId, int x, int y, int minX, int maxX,
            int minY, int maxY) {
        super(controller);
        this.joystickId = joystickId;
        this.x = x;
        this.y = y;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Returns the number of the joystick.
     */
    public int getJoystickID() {
        return joystickId;
    }

    /**
     * Returns the X axis position in the range <tt>[-128, 127]</tt>.
     */
    public int getX() {
        return getScaledX(-128, 127);
    }

    /**
     * Returns the Y axis position in the range <tt>[-128, 127]</tt>.
     */
    public int getY() {
        return getScaledY(-128, 127);
    }

    /**
     * Returns the X axis position in the range <tt>[min, max]</tt>.
     */
    public int getScaledX(int min, int max) {
        return scale(x, minX, maxX, min, max);
    }

    /**
     * Returns the Y axis position in the range <tt>[min, max]</tt>.
     */
    public int getScaledY(int min, int max) {
        return scale(y, minY, maxY, min, max);
    }
}
