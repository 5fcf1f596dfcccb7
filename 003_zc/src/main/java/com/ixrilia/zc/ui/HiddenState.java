package com.ixrilia.zc.ui;

import com.ixrilia.zc.Controller;

/**
 * State in which nothing is displayed.
 */
public final class HiddenState extends State {

    /**
     * Constructor.
     * 
     * @param stateManager The {@link StateManager} that this state
     *            belongs to.
     */
    public HiddenState(final StateManager stateManager) {
        // Kind 0 belongs only to this class among the shown states. UserChoiceState uses 1,
        // ProcessingDialogState 2 and MessageDialogState 3.
        super(0, stateManager);
    }


    /**
     * Moves to the options menu when the controller is connected, else to
     * the connector choice menu.
     * 
     * @return The state advanced to.
     */
    public final State showMenu() {
        final Controller controller = getManager().getController();
        // transitionTo throws IllegalStateException unless this state is the manager's current
        // state.
        return getManager().transitionTo(
            this,
            controller.isConnected()
                    ? getManager().getOptionChoice()
                    : getManager().getConnectorChoice());
    }


    /**
     * Picks the next state from the connection status, the ready flag and
     * the stored devices and connector.
     * 
     * @return The state advanced to.
     */
    public final State startConnectionProcess() {
        final StateManager manager = getManager();

        State nextState = null;
        // A live connection wins over every other test; the ready flag and stored data are only
        // consulted when disconnected.
        if (manager.getController().isConnected()) {
            nextState = manager.getOptionChoice();
        } else if (!getManager().isReady()) {
            // When not ready, the state moves to itself. transitionTo accepts this because it is
            // current, and HiddenState has no onEnter work.
            nextState = manager.getHiddenState();
        } else {
            // Stored devices take precedence over a single stored connector.
            if (manager.hasDevices()) {
                nextState = manager.getReconnectChoice();
            } else if (manager.hasConnector()) {
                nextState = manager.connectState();
            } else {
                nextState = manager.getDeviceSearchDialog();
            }
        }

        return getManager().transitionTo(this, nextState);
    }


    /**
     * Tells that the connection was lost unexpectedly, then moves on to the menu.
     *
     * @return The state advanced to.
     */
    public final State showMenuForUnexpectedDisconnect() {
        return getManager().transitionTo(this, getManager().unexpectedDisconnectPrompt());
    }
}
