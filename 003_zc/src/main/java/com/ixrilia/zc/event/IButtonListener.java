package com.ixrilia.zc.event;

/**
 * Listener that receives press and release events for the buttons on the
 * controller. You can use these events to determine when the buttons are
 * pressed down and when they are released.
 */
public interface IButtonListener {

    /**
     * Called when the user presses a button.
     * 
     * @param event
     *            Button press event
     */
    public void buttonPressed(ButtonEvent event);

    /**
     * Called when the user releases a button.
     * 
     * @param event
     *            Button release event
     */
    public void buttonReleased(ButtonEvent event);
}
