package com.ixrilia.zc.event;

/**
 * Listener that receives events indicating the position of the joystick of the
 * controller.
 */
public interface IJoystickListener {

    /**
     * This method is called when a joystick is moved. The properties of the
     * <tt>JoystickEvent</tt> can be queried.
     * 
     * @param event
     *            Joystick move event
     */
    public void joystickMoved(JoystickEvent event);
}
