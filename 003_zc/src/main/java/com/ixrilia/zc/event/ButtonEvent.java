package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Event that indicates a change of the state of a button. The {@link
 * #getGameAction()} method returns the value of the button.
 */
public final class ButtonEvent extends ControllerEvent {

    /**
     * Button codes, the values getGameAction() gives for each button of a HID device. Settings
     * name them (BUTTON_A, ...) and HidEventConfigureManager and the Unity plug-in look them up
     * by name. Codes 1 to 9 are the Controller.GAME_* actions.
     */
    public static final int BUTTON_UP = 1;
    public static final int BUTTON_DOWN = 2;
    public static final int BUTTON_LEFT = 3;
    public static final int BUTTON_RIGHT = 4;
    public static final int BUTTON_A = 5;
    public static final int BUTTON_B = 6;
    public static final int BUTTON_C = 7;
    public static final int BUTTON_D = 8;
    public static final int BUTTON_E = 9;
    public static final int BUTTON_F = 10;
    public static final int BUTTON_G = 11;
    public static final int BUTTON_H = 12;
    public static final int BUTTON_CENTER = 31;
    public static final int BUTTON_L1 = 102;
    public static final int BUTTON_R1 = 103;
    public static final int BUTTON_L2 = 104;
    public static final int BUTTON_R2 = 105;
    public static final int BUTTON_THUMBL = 106;
    public static final int BUTTON_THUMBR = 107;
    public static final int BUTTON_START = 108;
    public static final int BUTTON_SELECT = 109;
    public static final int BUTTON_MODE = 110;
    public static final int BUTTON_POWER = 111;
    public static final int BUTTON_1 = 188;
    public static final int BUTTON_2 = 189;
    public static final int BUTTON_3 = 190;
    public static final int BUTTON_4 = 191;
    public static final int BUTTON_5 = 192;
    public static final int BUTTON_6 = 193;
    public static final int BUTTON_7 = 194;
    public static final int BUTTON_8 = 195;
    public static final int BUTTON_9 = 196;
    public static final int BUTTON_10 = 197;
    public static final int BUTTON_11 = 198;
    public static final int BUTTON_12 = 199;
    public static final int BUTTON_13 = 200;
    public static final int BUTTON_14 = 201;
    public static final int BUTTON_15 = 202;
    public static final int BUTTON_16 = 203;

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
