package com.ixrilia.zc.ui;

/**
 * Base class for a state handled by a {@link StateManager}.
 */
public abstract class State {

    /** Label for this state, e.g. the title of a menu or dialog. */
    private String label = null;

    /** Kind of this state to know what exactly this object represents. */
    private int kind;

    /** Manager that this state belongs. */
    private StateManager manager;


    /**
     * Constructor.
     * 
     * @param stateKind Kind of state.
     * @param stateManager The {@link StateManager} that this state
     *            belongs to.
     */
    public State(final int stateKind, final StateManager stateManager) {
        // The shown subclasses pass 0 for hidden, 1 for user choice, 2 for processing dialogs and
        // 3 for message dialogs.
        this.kind = stateKind;
        this.manager = stateManager;
    }


    /** Kind of this state to know what exactly this object represents. */
    public int getStateType() {
        // Fixed at construction; there is no setter.
        return this.kind;
    }


    /** Manager that this state belongs. */
    public StateManager getManager() {
        // Fixed at construction; states never move between managers.
        return this.manager;
    }


    /** Called when the state is entered. */
    public void onEnter() {
    }


    /** Label getter. */
    public final String getTitle() {
        // Null until setLabel is called; HiddenState never sets one.
        return label;
    }


    /** Label setter. */
    public final void setLabel(final String label) {
        this.label = label;
    }
}
