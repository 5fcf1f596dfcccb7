package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A class representing an disconnect event. This event is fired any time the
 * Controller is disconnected from the registered device. 
 * <p>
 * isUnexpected() tells whether the disconnect was an unexpected one.
 */
public class DisconnectEvent extends ControllerEvent {

    private final boolean isUnexpected;
    
    /**
     * The flag is fixed at construction and is only read back through isUnexpected().
     */
    public DisconnectEvent(Controller source, boolean isUnexpected) {
        super(source);
        this.isUnexpected = isUnexpected;
    }

    public boolean isUnexpected() {
        return isUnexpected;
    }
}
