package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.StringNames;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The StateManager creates the states for a Controller and keeps track of
 * the current one.
 */
public final class StateManager {

    /** A reference to the Controller associated with this StateManager. */
    private Controller controller;

    /** The storage associated with this StateManager. */
    private IStorage storage;

    /** The device search interface that can be searched for devices. */
    private IDeviceSearch deviceSearch;

    /** The state that is currently being displayed. */
    private State currentState;

    /** A pointer to the HiddenState used for not displaying anything. */
    private HiddenState hiddenState;

    /**
     * A pointer to the menu shown when a connection has not been
     * established yet.
     */
    private MenuChoiceState connectorChoice;

    /**
     * A pointer to the MenuChoiceState for displaying the options menu
     * when connected.
     */
    private MenuChoiceState optionChoice;

    /** A pointer to the MenuChoiceState listing the stored devices. */
    private MenuChoiceState reconnectChoice;

    /** A pointer to the dialog searching for devices with progress. */
    private ProcessingTaskState deviceSearchDialog;

    /** A pointer to the plain device search dialog. */
    private ProcessingTaskState searchDialog;

    /**
     * A MenuChoiceState for displaying the available devices found by the
     * device search.
     */
    private MenuChoiceState deviceChoice;

    /** Dialog to indicate that the user is attempting to disconnect. */
    private ProcessingTaskState disconnectDialog;

    /** The dialog used for connecting to a connector. */
    private ProcessingTaskState connectDialog;

    /** The message dialog shared by all prompts. */
    private MessageDialogState messageDialog;

    /** A hashtable containing the StateManager instances. */
    private static Hashtable instances = new Hashtable(1);

    /** Ready flag, used only when no storage system is set. */
    private boolean ready = true;

    /** Connector field; connectors are only kept in the storage system. */
    private IStreamConnector connector = null;

    /**
     * Retrieves the StateManager of the given Controller, creating it on
     * first use.
     * 
     * @param controller The Controller to get the StateManager for.
     * @param storage The storage used by a newly created StateManager.
     *            Can be null.
     * @return An instance of the StateManager associated with the given
     *         Controller.
     */
    public static StateManager getStateManager(final Controller controller,
            final IStorage storage) {
        StateManager manager = null;
        // One manager exists per controller, keyed by the Controller object. The storage argument
        // is used only when the manager is first created; later calls ignore it.
        manager = (StateManager) instances.get(controller);
        if (manager == null) {
            manager = new StateManager(controller, storage);
            instances.put(controller, manager);
        }
        return manager;
    }

    /**
     * Private constructor from StateManager.
     * 
     * @param c The Controller associated with this StateManager
     * @param s The storage associated with this StateManager. Can be null
     *            if there is no storage system.
     */
    private StateManager(final Controller c, final IStorage s) {
        // The fields are set before the initial transition. Passing null as the current state
        // matches the still-null currentState, so the check passes exactly once.
        this.controller = c;
        this.storage = s;
        // start with the hidden state
        transitionTo(null, getHiddenState());
    }


    /**
     * Returns the name of the controller menu, e.g. for an entry of the app's own menu.
     *
     * @return The controller title of the string table.
     */
    public final String getControllerMenuName() {
        return Strings.getStrings().get(StringNames.CONTROLLER_TITLE);
    }


    /**
     * Retrieves the controller associated with this StateManager.
     * 
     * @return The Controller.
     */
    public final Controller getController() {
        return this.controller;
    }


    /**
     * Returns the IDeviceSearch associated with this StateManager.
     * 
     * @return The IDeviceSearch for this StateManager.
     */
    public final IDeviceSearch getDeviceSearch() {
        // Created on first use and then reused for the life of this manager.
        if (this.deviceSearch == null) {
            this.deviceSearch = DeviceFactory.getDeviceSearch();
        }
        return this.deviceSearch;
    }


    /**
     * Returns the state currently being displayed.
     * 
     * @return The current state in use.
     */
    public final State getCurrentState() {
        return this.currentState;
    }


    /**
     * Returns the ready flag, read from the storage system when one is
     * set.
     * 
     * @return The ready flag.
     */
    public final boolean isReady() {
        // With a storage system, the flag is whatever storage.isAutoConnectEnabled() returns and
        // the ready field is not read. Without storage it defaults to true.
        return this.storage != null ? this.storage.isAutoConnectEnabled() : this.ready;
    }


    /**
     * Sets the ready flag, in the storage system when one is set.
     * 
     * @param ready The new ready flag.
     */
    public final void setReady(final boolean ready) {
        if (this.storage != null) {
            // With storage, the value goes to setAutoConnectEnabled and the ready field stays
            // untouched.
            this.storage.setAutoConnectEnabled(ready);
        } else {
            this.ready = ready;
        }
    }


    /**
     * Returns the stored connector for the controller's id.
     * 
     * @return The stored StreamConnector, or null if there is no storage
     *         system.
     */
    public final IStreamConnector getConnector() {
        if (this.storage != null) {
            // Connectors are stored per controller id, so controllers with the same id see the
            // same stored connector.
            return this.storage.getLastStreamConnector(this.controller
                .getId());
        }
        return null;
    }


    /**
     * Stores the connector for the controller's type, if a storage system
     * is set.
     * 
     * @param c The StreamConnector to store.
     */
    public final void setConnector(final IStreamConnector c) {
        // Without storage the connector is dropped, so hasConnector() stays false.
        if (this.storage != null) {
            this.storage.setLastStreamConnector(this.controller.getId(), c);
        }
    }


    /**
     * Checks if a connector is stored.
     * 
     * @return True if there is a stored StreamConnector.
     */
    public final boolean hasConnector() {
        return getConnector() != null;
    }


    /**
     * Returns the Vector of stored devices.
     * 
     * @return The stored devices, or null if there is no storage system.
     */
    public final Vector getDevices() {
        // The stored devices come from storage.getQuickStreamConnectorList().
        return this.storage != null ? this.storage.getQuickStreamConnectorList() : null;
    }


    /**
     * Checks if any devices are stored.
     * 
     * @return True if at least one device is stored, false otherwise.
     */
    public final boolean hasDevices() {
        final Vector vector = getDevices();
        // No storage and an empty list both count as no devices.
        return (vector != null && vector.size() > 0);
    }


    /**
     * Retrieves reference of hidden state.
     * 
     * @return Reference of hidden state.
     */
    public final State getHiddenState() {
        // Each state is created lazily once per manager and then reused. Some constructors fetch
        // other states, so creating one can create several. For example, the mode 3 search dialog
        // creates the mode 0 dialog, which creates the connector choice, which creates the hidden
        // state.
        if (this.hiddenState == null) {
            this.hiddenState = new HiddenState(this);
        }
        return this.hiddenState;
    }


    /**
     * Retrieves reference of connect choice state.
     * 
     * @return Reference of connect choice state.
     */
    public final State getConnectorChoice() {
        if (this.connectorChoice == null) {
            this.connectorChoice = new MenuChoiceState(this, 1);
        }
        return this.connectorChoice;
    }


    /**
     * Retrieves reference of options choice state.
     * 
     * @return Reference of options choice state.
     */
    public final State getOptionChoice() {
        if (this.optionChoice == null) {
            this.optionChoice = new MenuChoiceState(this, 0);
        }
        return this.optionChoice;
    }


    /**
     * Retrieves reference of reconnect choice state.
     * 
     * @return Reference of reconnect choice state.
     */
    public final State getReconnectChoice() {
        if (this.reconnectChoice == null) {
            this.reconnectChoice = new MenuChoiceState(this, 3);
        }
        return this.reconnectChoice;
    }


    /**
     * Retrieves reference of device search dialog state.
     * 
     * @return Reference of device search dialog state.
     */
    public final State getDeviceSearchDialog() {
        if (this.deviceSearchDialog == null) {
            // Mode 3 uses the plain search dialog as its success state, so that dialog is built
            // here as well.
            this.deviceSearchDialog = new ProcessingTaskState(this, 3);
        }
        return this.deviceSearchDialog;
    }


    /**
     * Retrieves reference of search dialog state.
     * 
     * @return Reference of search dialog state.
     */
    public final State getSearchDialog() {
        if (this.searchDialog == null) {
            this.searchDialog = new ProcessingTaskState(this, 0);
        }
        return this.searchDialog;
    }


    /**
     * Retrieves reference of device choice state.
     * 
     * @return Reference of device choice state.
     */
    public final State getDeviceChoice() {
        if (this.deviceChoice == null) {
            this.deviceChoice = new MenuChoiceState(this, 2);
        }
        return this.deviceChoice;
    }


    /**
     * Retrieves reference of disconnect dialog state.
     * 
     * @return Reference of disconnect dialog state.
     */
    public final State getDisconnectDialog() {
        if (this.disconnectDialog == null) {
            this.disconnectDialog = new ProcessingTaskState(this, 2);
        }
        return this.disconnectDialog;
    }


    /**
     * Transitions from the current state to the next state, invoking
     * onEnter on the next state first.
     * 
     * @param currentState The state that is currently in use. If this
     *            state does not match the current state of this
     *            StateManager, an IllegalStateException is thrown.
     * @param nextState The state to transition to.
     * @return The new current state.
     */
    public final State transitionTo(final State currentState,
            final State nextState) {
        // The check is by identity: callers must pass the exact state that is current, or the
        // transition is rejected.
        if (currentState != this.currentState) {
            throw new IllegalStateException();
        }

        // let the next state prepare itself before it becomes current
        nextState.onEnter();

        // If onEnter throws, currentState is left unchanged.
        this.currentState = nextState;

        return nextState;
    }


    /**
     * Returns the shared connect dialog set up for the given connector.
     * 
     * @param force The StreamConnector to connect to.
     * @param state The State the failure prompt advances to if the
     *            connection fails.
     * @return The ProgressDialogState for the connection status.
     */
    public final State connectDialogFor(final IStreamConnector force,
            final State state) {
        // The single connect dialog is reused. Each call overwrites its connector and next state,
        // and these must be set before it is entered because its onEnter reads the connector's
        // name.
        if (this.connectDialog == null) {
            this.connectDialog = new ProcessingTaskState(this, 1);
        }

        this.connectDialog.setNextState(state);
        this.connectDialog.setConnector(force);

        return this.connectDialog;
    }


    /**
     * ConnectDialog for the stored StreamConnector of this StateManager.
     * 
     * @return The ProgressDialogState for the connection status.
     */
    public final State connectState() {
        // The connector comes from storage. In the shown callers this is reached only after
        // hasConnector() is true.
        return connectDialogFor(getConnector(), this.getConnectorChoice());
    }

    /**
     * Retrieve message dialog state. Message dialog state can be used
     * when no initialization is needed.
     * 
     * @return Reference to message dialog state.
     */
    private MessageDialogState getMessageDialog() {
        // One dialog serves every prompt. Each prompt method rewrites type, label, message and
        // next state, so only the most recent prompt's settings hold.
        if (null == this.messageDialog) {
            this.messageDialog = new MessageDialogState(this);
        }
        return this.messageDialog;
    }

    /**
     * Returns the message naming the stored connector, shown after a
     * successful connection. Advances to the hidden state.
     * 
     * @return The message dialog state.
     */
    public final State disconnectPrompt() {
        final Strings s = Strings.getStrings();
        final MessageDialogState mds = getMessageDialog();
        mds.setType(0);
        // The controller title is the label of every dialog built here.
        mds.setLabel(s.get(StringNames.CONTROLLER_TITLE));

        final IStreamConnector c = this.getConnector();
        // The connect task calls this right after setConnector(), so the connector just connected
        // is the one named.
        final String name = c.getName();
        final String message = s.get(StringNames.CONNECTION_WORKED_MESSAGE, new String[] { name });

        mds.setMessage(message);
        mds.setNextState(this.getHiddenState());
        return mds;
    }


    /**
     * Returns the message shown when a connection attempt fails.
     * 
     * @param nextState The state to advance to after the message.
     * @return The message dialog state.
     */
    public final State confirmPrompt(final State nextState) {
        // nextState is the state the connect dialog was given in connectDialogFor.
        final Strings s = Strings.getStrings();
        final MessageDialogState mds = getMessageDialog();
        mds.setType(1);
        mds.setLabel(s.get(StringNames.CONTROLLER_TITLE));
        mds.setMessage(s.get(StringNames.CONNECTION_FAILED_MESSAGE));
        mds.setNextState(nextState);
        return mds;
    }


    /**
     * Returns the message shown after a disconnect, naming the stored
     * connector. Advances to the connector choice menu.
     * 
     * @return The message dialog state.
     */
    public final State reconnectPrompt() {
        final Strings s = Strings.getStrings();
        final MessageDialogState mds = getMessageDialog();
        mds.setType(0);
        mds.setLabel(s.get(StringNames.CONTROLLER_TITLE));
        // Reads the stored connector again after a disconnect to name it in the message.
        final IStreamConnector c = this.getConnector();
        final String name = c.getName();
        final String message = s.get(StringNames.DISCONNECT_WORKED_MESSAGE, new String[] { name });
        mds.setMessage(message);
        mds.setNextState(this.getConnectorChoice());
        return mds;
    }


    /**
     * Returns the message shown when a disconnect fails. Advances to the
     * options menu.
     * 
     * @return The message dialog state.
     */
    public final State retryPrompt() {
        final Strings s = Strings.getStrings();
        final MessageDialogState mds = getMessageDialog();
        mds.setType(1);
        mds.setLabel(s.get(StringNames.CONTROLLER_TITLE));
        mds.setMessage(s.get(StringNames.DISCONNECT_FAILED_MESSAGE));
        mds.setNextState(this.getOptionChoice());

        return mds;
    }


    /**
     * Returns the message shown when no devices were found. Advances to
     * the connector choice menu.
     * 
     * @return The message dialog state.
     */
    public final State noDevicesPrompt() {
        final Strings s = Strings.getStrings();
        final MessageDialogState mds = getMessageDialog();
        mds.setType(1);
        mds.setLabel(s.get(StringNames.CONTROLLER_TITLE));
        mds.setMessage(s.get(StringNames.NO_DEVICES_FOUND_MESSAGE));
        mds.setNextState(this.getConnectorChoice());

        return mds;
    }

    /**
     * Returns a message dialog with the given message.
     * 
     * @param message Message to show.
     * @param nextState State to advance after closing dialog.
     * @return The message dialog state.
     */
    private State messagePrompt(final String message, final State nextState) {
        // Used only by choicePrompt.
        final Strings s = Strings.getStrings();
        final MessageDialogState mds = getMessageDialog();
        mds.setType(0);
        mds.setLabel(s.get(StringNames.CONTROLLER_TITLE));
        mds.setMessage(message);
        mds.setNextState(nextState);

        return mds;
    }

    /**
     * Returns the message that the connection was lost unexpectedly. Advances to the connector
     * choice menu.
     *
     * @return The message dialog state.
     */
    public final State unexpectedDisconnectPrompt() {
        return messagePrompt(Strings.getStrings().get(StringNames.UNEXPECTED_DISCONNECT_MESSAGE), this.getConnectorChoice());
    }

    /**
     * Return a prompt with info about ready state for current controller.
     * 
     * @param isReady New ready state for current controller.
     * @param nextState State to advance after closing dialog.
     * @return The message dialog state.
     */
    public final State choicePrompt(final boolean isReady,
            final State nextState) {
        // The text depends on the value just set: enabled or disabled.
        if (isReady) {
            return messagePrompt(Strings.getStrings().get(StringNames.AUTO_CONNECT_ENABLED_MESSAGE),
                nextState);
        }
        return messagePrompt(Strings.getStrings().get(StringNames.AUTO_CONNECT_DISABLED_MESSAGE),
            nextState);
    }
}
