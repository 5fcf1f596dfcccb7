package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.StringNames;

import java.util.Vector;

/**
 * The MenuChoiceState is a State that is derived from the UserChoiceState.
 * It builds the choices of its menu mode and picks the next state for the
 * chosen entry.
 */
public final class MenuChoiceState extends UserChoiceState {

    /**
     * Menu mode: 0 options when connected, 1 connector choice, 2 devices
     * found by the search, 3 stored devices.
     */
    private int mode;

    /** Set when the menu offers reconnecting to the stored connector. */
    private boolean showFirst = false;

    /** Set when the menu offers choosing from the stored devices. */
    private boolean showSecond = false;

    /**
     * Creates a MenuChoiceState with the given StateManager.
     * 
     * @param stateManager The StateManager that this instance will
     *            contain.
     * @param menuMode Menu mode, from 0 to 3.
     */
    public MenuChoiceState(final StateManager stateManager,
            final int menuMode) {
        super(stateManager);
        this.mode = menuMode;
        // Modes 0 and 1 fall back to the hidden state. Modes 2 and 3 fall back to the connector
        // choice, which creating them builds here.
        switch (this.mode) {
        case 0:
            setFallbackState(getManager().getHiddenState());
            break;

        case 1:
            setFallbackState(getManager().getHiddenState());
            break;

        case 2:
            setupConnectors();
            break;

        case 3:
            setupConnectors();
            break;

        default:
            throw new IllegalStateException();
        }
    }


    /** Builds the choices of this menu. */
    public final void onEnter() {
        switch (this.mode) {
        case 0: {
            setLabel(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
            String[] optionChoices = getChoiceList();

            // The previous array is refilled in place when it already has two entries.
            if (null == optionChoices || optionChoices.length != 2) {
                optionChoices = new String[2];
            }

            optionChoices[0] = Strings.getStrings().get(StringNames.DISCONNECT_MENU_OPTION);

            // The second entry shows the current flag. select maps the disable option to false
            // and the enable option to true, so choosing it flips the flag.
            if (getManager().isReady()) {
                optionChoices[1] = Strings.getStrings().get(StringNames.AUTO_CONNECT_DISABLE_MENU_OPTION);
            } else {
                optionChoices[1] = Strings.getStrings().get(StringNames.AUTO_CONNECT_ENABLE_MENU_OPTION);
            }

            setChoices(optionChoices);
            break;
        }

        case 1: {
            setLabel(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));

            // the search entry and the ready switch are always present
            int count = 2;

            // Example: with a stored connector and stored devices there are 4 entries, in the
            // order reconnect, stored devices, search, ready switch. With neither there are 2.
            this.showFirst = getManager().hasConnector();
            if (this.showFirst) {
                count++;
            }

            this.showSecond = getManager().hasDevices();
            if (this.showSecond) {
                count++;
            }

            String[] choices = getChoiceList();
            // The existing array is reused only when its length equals the new count.
            if (null == choices || choices.length != count) {
                choices = new String[count];
            }

            int pos = 0;

            if (this.showFirst) {
                choices[pos++] = Strings.getStrings().get(StringNames.RECONNECT_MENU_OPTION);
            }

            if (this.showSecond) {
                choices[pos++] = Strings.getStrings().get(StringNames.QUICK_CONNECT_MENU_OPTION);
            }

            // The search entry is always present. The ready switch always takes the last slot,
            // count - 1.
            choices[pos++] = Strings.getStrings().get(StringNames.SEARCH_AND_CONNECT_MENU_OPTION);

            if (getManager().isReady()) {
                choices[pos] = Strings.getStrings().get(StringNames.AUTO_CONNECT_DISABLE_MENU_OPTION);
            } else {
                choices[pos] = Strings.getStrings().get(StringNames.AUTO_CONNECT_ENABLE_MENU_OPTION);
            }

            setChoices(choices);
            break;
        }

        case 2:
            loadConnectors();
            break;

        case 3:
            loadConnectors();
            break;

        default:
            throw new IllegalStateException();
        }
    }


    /**
     * Returns the State to transition to for the chosen entry.
     * 
     * @param selection Index of the chosen entry.
     * @return The next state.
     */
    public final State select(final int selection) {
        switch (this.mode) {
        case 0: {
            State nextState = null;
            // Entries are matched by their text, not their position, so the strings compared must
            // differ from one another.
            if (selection < 0 || selection > getChoiceList().length - 1) {
                throw new IllegalArgumentException();
            }

            final String chosen = getChoiceList()[selection];

            if (chosen.equals(Strings.getStrings().get(StringNames.DISCONNECT_MENU_OPTION))) {
                nextState = getManager().getDisconnectDialog();
            } else if (chosen.equals(Strings.getStrings().get(StringNames.AUTO_CONNECT_DISABLE_MENU_OPTION))) {
                // The info prompt leads back to this same menu, which rebuilds the switch text on
                // entry.
                nextState = switchMode(false, getManager().getOptionChoice());
            } else if (chosen.equals(Strings.getStrings().get(StringNames.AUTO_CONNECT_ENABLE_MENU_OPTION))) {
                nextState = switchMode(true, getManager().getOptionChoice());
            } else {
                throw new IllegalArgumentException();
            }

            // select performs the transition itself, so this menu must be the current state.
            return getManager().transitionTo(this, nextState);
        }

        case 1: {
            State nextState = null;
            if (selection < 0 || selection > getChoiceList().length - 1) {
                throw new IllegalArgumentException();
            }

            final String chosen = getChoiceList()[selection];

            // The flags guard the optional entries, so their text alone does not select them.
            if (chosen.equals(Strings.getStrings().get(StringNames.RECONNECT_MENU_OPTION))
                    && this.showFirst) {
                nextState = getManager().connectState();
            } else if (chosen.equals(Strings.getStrings().get(StringNames.QUICK_CONNECT_MENU_OPTION))
                    && this.showSecond) {
                nextState = getManager().getReconnectChoice();
            } else if (chosen.equals(Strings.getStrings().get(StringNames.SEARCH_AND_CONNECT_MENU_OPTION))) {
                nextState = getManager().getDeviceSearchDialog();
            } else if (chosen.equals(Strings.getStrings().get(StringNames.AUTO_CONNECT_DISABLE_MENU_OPTION))) {
                nextState = switchMode(false, getManager().getConnectorChoice());
            } else if (chosen.equals(Strings.getStrings().get(StringNames.AUTO_CONNECT_ENABLE_MENU_OPTION))) {
                nextState = switchMode(true, getManager().getConnectorChoice());
            } else {
                throw new IllegalArgumentException();
            }

            return getManager().transitionTo(this, nextState);
        }

        case 2:
            return selectConnector(selection);

        case 3:
            return selectConnector(selection);

        default:
            throw new IllegalStateException();
        }
    }


    /**
     * Change the ready state of the controller.
     * 
     * @param isReady New ready state.
     * @param nextState State to advance to after the info prompt.
     * @return The info prompt state.
     */
    private State switchMode(final boolean isReady, final State nextState) {
        // The flag is written before the prompt is built, so the menu shown after the prompt
        // reflects the new value.
        getManager().setReady(isReady);
        return getManager().choicePrompt(isReady, nextState);
    }

    /** Sets the connector choice menu as fallback state. */
    private void setupConnectors() {
        setFallbackState(getManager().getConnectorChoice());
    }


    /** Sets the names of the listed connectors as choices. */
    private void loadConnectors() {
        setLabel(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
        final Vector v = getConnectors();
        // An empty list gives an empty menu. Every element must be an IStreamConnector.
        final String[] choices = new String[v.size()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = ((IStreamConnector) v.elementAt(i)).getName();
        }
        setChoices(choices);
    }

    /**
     * Moves to the connect dialog for the chosen connector.
     * 
     * @param selection Index of the chosen connector.
     * @return The next state.
     */
    private State selectConnector(final int selection) {
        final Vector v = getConnectors();

        // The index is checked against the list read now, not the choices built in onEnter.
        if (selection < 0 || selection > v.size() - 1) {
            throw new IllegalArgumentException();
        }

        final IStreamConnector connector = (IStreamConnector) v.elementAt(selection);
        // A null element is rejected like an out-of-range index.
        if (connector != null) {
            // This menu is passed as the state to return to, so a failed connect leads back to the
            // same list.
            final State nextState = getManager().connectDialogFor(connector,
                this);
            return getManager().transitionTo(this, nextState);
        }
        throw new IllegalArgumentException();

    }


    /**
     * Returns the Vector of IStreamConnectors for this MenuChoiceState.
     * 
     * @return The Vector of IStreamConnectors for this MenuChoiceState.
     */
    private Vector getConnectors() {
        switch (this.mode) {
        // Mode 2 lists the search results and mode 3 lists the stored devices.
        case 2:
            final IDeviceSearch ds = getManager().getDeviceSearch();
            return ds.getStreamConnectorList();

        case 3:
            final StateManager stateManager = getManager();
            return stateManager.getDevices();

        default:
            throw new IllegalStateException();
        }
    }

}
