package com.ixrilia.zc.ui;

/**
 * The superclass that all classes that prompt the user for a choice of
 * input should extend from. This class does nothing more than to keep
 * track of the String array of choices.
 */
public abstract class UserChoiceState extends State {

    /** State advanced to by back(). */
    private State fallbackState;

    /** The choices available. */
    private String[] choices;


    /**
     * Constructor.
     * 
     * @param stateManager The {@link StateManager} that this state
     *            belongs to.
     */
    public UserChoiceState(final StateManager stateManager) {
        // All menus share kind 1.
        super(1, stateManager);
    }


    /**
     * Get the choices of this UserChoiceState.
     * 
     * @return The array of Strings of choices.
     */
    public String[] getChoiceList() {
        // Returns the stored array itself. MenuChoiceState refills that same array when its length
        // still fits.
        return this.choices;
    }


    /**
     * Sets the choices of this UserChoiceState. Overrides the previous
     * choices
     * 
     * @param choices The new String arrays of choices.
     */
    public final void setChoices(final String[] choices) {
        // The array is kept as given, without a copy.
        this.choices = choices;
    }


    /**
     * Returns the State to transition to when the choice by the user is
     * selected.
     * 
     * @param selection The option that was chosen by the user.
     * @return The next state for this state.
     */
    public abstract State select(final int selection);


    /**
     * Advances to the fallback state.
     * 
     * @return The fallback state.
     */
    public State back() {
        // Every MenuChoiceState mode sets a fallback in its constructor.
        return getManager().transitionTo(this, this.fallbackState);
    }


    /**
     * Set the fallback state.
     * 
     * @param fallbackState Pass in the desired fallback state.
     */
    public final void setFallbackState(final State fallbackState) {
        this.fallbackState = fallbackState;
    }
}
