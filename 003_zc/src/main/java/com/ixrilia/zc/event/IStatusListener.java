package com.ixrilia.zc.event;

/**
 * Listener that receives status events on the Ixrilia controller. These events
 * include when the Ixrilia controller is found, lost and when the battery
 * level changes.
 */
public interface IStatusListener {

    /**
     * Called when a controller is found.
     * 
     * @param event
     *            Controller found event
     */
    public void connected(final ControllerEvent event);

    /**
     * Called when the controller is lost.
     * 
     * @param event
     *            Controller lost event
     */
    public void disconnected(final DisconnectEvent event);

    /**
     * Called when the level of the battery of the controller changes.
     * 
     * @param event detailed information on the battery status.
     */
    public void batteryUpdate(final BatteryEvent event);
}
