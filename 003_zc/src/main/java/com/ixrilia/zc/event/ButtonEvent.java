package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event that indicates a change of the state of a button. The {@link
 * #getGameAction()} method returns the value of the button.
 */
public final class ButtonEvent extends ControllerEvent {

    private final int buttonId;
    private final int value;

    /**
     * Creates a ButtonEvent whose value is taken from the configuration of the
     * controller.
     * 
     * @param controller
     *            the controller that fired the event
     * @param buttonId
     *            the number of the button which was pressed
     */
    public ButtonEvent(final Controller controller, final int buttonId) {
        super(controller);
        this.buttonId = buttonId;
        // The value is fixed when the event is built. Later configuration changes do not change
        // it. This constructor needs the controller to have a configuration.
        this.value = controller.getConfiguration().getButtonGameAction(buttonId);
    }

    /**
     * Creates a ButtonEvent for a specific value. This may be useful for
     * generic controller types.
     * 
     * @param controller
     *            the controller that fired the event
     * @param buttonId
     *            the number of the button which was pressed
     * @param value
     *            the value of the button
     */
    public ButtonEvent(final Controller controller, final int buttonId, final int value) {
        super(controller);
        this.buttonId = buttonId;
        this.value = value;
    }

    /**
     * Returns the value of the button.
     * 
     * @return the button value
     */
    public final int getGameAction() {
        return value;
    }

    /**
     * Returns the number of the button.
     * 
     * @return the button number
     */
    public final int getButtonID() {
        return buttonId;
    }
}
