package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.StringNames;

import java.io.IOException;
import java.util.Vector;

/**
 * Processing dialog that runs a device search, a connect or a disconnect
 * in a background thread and calls setDone(true) when finished.
 */
public final class ProcessingTaskState extends ProcessingDialogState implements
        IProgressMonitor, Runnable {

    /**
     * Task mode: 0 search, 1 connect, 2 disconnect, 3 search with
     * progress.
     */
    private int mode;

    /** The StreamConnector associated with this State. */
    private IStreamConnector connector;

    /** State the failure prompt advances to when connecting fails. */
    private State nextState;

    /**
     * Create the ProcessingTaskState.
     * 
     * @param stateManager The StateManager that this instance belongs to.
     * @param stateMode The task mode, from 0 to 3.
     */
    public ProcessingTaskState(final StateManager stateManager,
            final int stateMode) {
        super(stateManager);
        this.mode = stateMode;
        // Modes 1 and 2 get their failure state in onEnter. Mode 0 keeps the connector choice set
        // here, and mode 3 gets a success state. Any other mode is rejected.
        switch (this.mode) {
        case 0:
            setFailureState(getManager().getConnectorChoice());
            break;

        case 1:
            break;

        case 2:
            break;

        case 3:
            setSuccessState(getManager().getSearchDialog());
            break;

        default:
            throw new IllegalStateException();
        }
    }


    /** Sets up the dialog and starts the task thread. */
    public final void onEnter() {
        switch (this.mode) {
        case 3: {
            // Done is reset before the thread starts. The thread always ends with setDone(true),
            // and next() requires done.
            setDone(false);
            setLabel(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
            reportProgress(Strings.getStrings().get(StringNames.SEARCHING_FOR_DEVICES_MESSAGE));
            // Reset on each entry to the no-devices prompt. run() swaps it for the device list
            // when devices are found, so next() leaves this dialog in both outcomes.
            setFailureState(getManager().noDevicesPrompt());
            final Thread t3 = new Thread(this);
            t3.start();
            break;
        }

        case 1: {
            setDone(false);
            setLabel(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
            reportProgress(Strings.getStrings().get(StringNames.CONNECTING_TO_CONTROLLER_MESSAGE,
                new String[] { this.connector.getName() }));
            // The shared message dialog is configured now. run() replaces this failure state with
            // disconnectPrompt() once connected, so next() then shows the connector message
            // instead.
            setFailureState(getManager().confirmPrompt(this.nextState));
            final Thread thread = new Thread(this);
            thread.start();
            break;
        }

        case 0: {
            // No success state exists in mode 0, so next() is the only way out, and it leads to
            // the connector choice.
            setLabel(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
            final Strings s = Strings.getStrings();
            final String str = s.get(StringNames.CANCELING_DEVICE_DISCOVERY_MESSAGE);
            reportProgress(str);
            setDone(false);
            final Thread thread = new Thread(this);
            thread.start();
            break;
        }

        case 2: {
            setDone(false);
            setLabel(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
            final Strings s = Strings.getStrings();
            // The progress text names the stored connector, so one must be stored before a
            // disconnect is entered.
            final IStreamConnector connector = getManager().getConnector();
            final String name = connector.getName();
            final String message = s.get(StringNames.DISCONNECTING_MESSAGE, new String[] { name });
            reportProgress(message);
            // This is the default outcome. run() replaces it with reconnectPrompt() when the
            // controller ends up disconnected.
            setFailureState(getManager().retryPrompt());
            final Thread thread2 = new Thread(this);
            thread2.start();
            break;
        }

        default:
            throw new IllegalStateException();
        }
    }


    /** Runs the task of this mode. */
    public final void run() {
        switch (this.mode) {
        case 1:
            try {
                final Controller controller = getManager().getController();
                try {
                    // Exceptions are swallowed; the outcome is decided only by isConnected()
                    // afterwards.
                    controller.connect(this.connector);
                } catch (IOException e) {
                    // ignore it
                }
                if (controller.isConnected()) {
                    // Save connections
                    getManager().setConnector(this.connector);
                    // Storing the connector must come first, because disconnectPrompt() reads it
                    // back from storage.
                    setFailureState(getManager().disconnectPrompt());
                }
            } catch (final Throwable t2) {
                // do nothing
            } finally {
                // The finally block sets done even after any Throwable, so next() can always be
                // called once the thread ends.
                setDone(true);
            }
            break;

        case 0:
            try {
                final IDeviceSearch deviceSearch = getManager().getDeviceSearch();
                try {
                    deviceSearch.cancel();
                    // Polls every 250 ms until the search stops. An interrupt does not end the
                    // wait.
                    while (deviceSearch.isSearching()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ie) {
                            // ignore it
                        }
                    }
                } catch (final IOException ioe) {
                    // ignore it
                }
            } catch (final Throwable t) {
                // do nothing
            } finally {
                setDone(true);
            }
            break;

        case 2:
            try {
                final Controller controller = getManager().getController();
                try {
                    controller.disconnect();
                } catch (final IOException e) {
                    // ignore it
                }
                // Success is judged only by the controller no longer reporting a connection.
                if (!controller.isConnected()) {
                    setFailureState(getManager().reconnectPrompt());
                }
            } catch (final Throwable t) {
                // do nothing
            } finally {
                setDone(true);
            }
            break;

        case 3:
            try {
                final ProcessingTaskState progress = this;
                final IDeviceSearch deviceSearch = getManager().getDeviceSearch();
                try {
                    // This dialog is the progress monitor, so progress reports reach the listener
                    // through reportProgress.
                    deviceSearch.findDevices(progress);
                    final Vector deviceList = deviceSearch.getStreamConnectorList();
                    // A null or empty result keeps the no-devices prompt as the way out.
                    if (null != deviceList && deviceList.size() > 0) {
                        setFailureState(getManager().getDeviceChoice());
                    }
                } catch (final IOException ioe) {
                    // ignore it
                }
            } catch (final Throwable t3) {
                // do nothing
            } finally {
                setDone(true);
            }
            break;

        default:
            throw new IllegalStateException();
        }
    }


    /**
     * Sets the StreamConnector to connect to in connect mode.
     * 
     * @param force The StreamConnector to connect to.
     */
    public final void setConnector(final IStreamConnector force) {
        this.connector = force;
    }


    /**
     * Sets the state the failure prompt advances to when connecting fails.
     * 
     * @param nextState The State to advance to if the connection fails.
     */
    public final void setNextState(final State nextState) {
        this.nextState = nextState;
    }


    /**
     * Set the progress.
     * 
     * @param text The text to report.
     */
    public final void setMessage(final String text) {
        super.reportProgress(text);
    }
}
