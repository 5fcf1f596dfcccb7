package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.StringNames;

/**
 * State for showing information message.
 */
public class MessageDialogState extends State {

    /** Type of message dialog. */
    private int type;

    /** Message for showing. */
    private String message;

    /** State for dismiss. */
    private State nextState;

    /** Constructor. */
    public MessageDialogState(final StateManager stateManager) {
        // Kind 3 marks message dialogs.
        super(3, stateManager);
    }

    /** Type getter. */
    public int getType() {
        return type;
    }

    /**
     * Type setter.
     * 
     * @param type New type of message dialog.
     */
    public final void setType(final int type) {
        this.type = type;
    }

    /** Message getter. */
    public String getMessage() {
        return this.message;
    }

    /**
     * Message setter.
     * 
     * @param message New message for showing.
     */
    public final void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Next state setter.
     * 
     * @param nextState State to advance after this dialog closed.
     */
    public final void setNextState(final State nextState) {
        this.nextState = nextState;
    }

    /**
     * Advances to the next state.
     * 
     * @return The next state.
     */
    public State dismiss() {
        // The manager shares one instance among all prompts, so nextState is whatever the last
        // prompt set. A null next state fails inside transitionTo when onEnter is called on it.
        return getManager().transitionTo(this, nextState);
    }

    /** Label of the command that closes the dialog. */
    public String getDismissCommandMessage() {
        return Strings.getStrings().get(StringNames.OK_COMMAND_MESSAGE);
    }

    /**
     * How long the dialog stays before it closes itself: information (type 0) closes after a
     * while, an error (type 1) waits for the user; -1 means no time-out.
     */
    public long getTimeoutMS() {
        return this.type == 0 ? 3000 : -1;
    }
}
