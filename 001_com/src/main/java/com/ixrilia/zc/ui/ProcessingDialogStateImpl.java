/*
 * A single dialog state runs one of four background tasks, chosen by a type code fixed at
 * construction: canceling a device search, connecting, disconnecting or searching for devices. The
 * constructor calls the matching init method. start() sets the title, the message and a fallback
 * next state, then launches a thread on this object. run() waits for a listener, prepares a Looper
 * and calls the matching run method, which may replace the next state with a result-specific one
 * and ends with setDone(true) in a finally block. The connecting task needs its connector set
 * before start().
 */
package com.ixrilia.zc.ui;

import android.os.Looper;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.StringNames;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds the code that needs to be executed for each processing task type.
 * All processing tasks are fired off in this class by invoking start(), which
 * runs the work on a background thread.
 */
final class ProcessingDialogStateImpl extends ProcessingDialogState implements IProgressMonitor, Runnable{
    /**
     * Type codes accepted by the constructor and by the start() and run() switches; any other
     * value throws IllegalStateException in the constructor, so no object is built for it.
     */
    protected static final int CANCELING_DEVICE_SEARCH_STATE=0;
    protected static final int CONNECTING_STATE=1;
    protected static final int DISCONNECTING_STATE=2;
    protected static final int SEARCHING_FOR_DEVICES_STATE=3;
    
    /**
     * Set once in the constructor; it selects the branch in all three switches.
     */
    private int stateType;
    
    /**
     * Read by both startConnectingState and runConnectingState, so it must be set before start()
     * because start() already calls getName() on it.
     */
    private IStreamConnector connector;
    
    /**
     * Handed to each connection-failed dialog state that the connecting task builds.
     */
    private State postFailMessageState;
    
    public ProcessingDialogStateImpl(StateManager stateManager, int stateType) {
        super(stateManager);
        
        this.stateType=stateType;
        
        switch(stateType) {
        case CANCELING_DEVICE_SEARCH_STATE:
            initCancelingDeviceSearchState();
            break;
        case CONNECTING_STATE:
            initConnectingState();
            break;
        case DISCONNECTING_STATE:
            initDisconnectingState();
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            initSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
    }
    
    @Override
    protected void start() {
        switch(stateType) {
        case CANCELING_DEVICE_SEARCH_STATE:
            startCancelingDeviceSearchState();
            break;
        case CONNECTING_STATE:
            startConnectingState();
            break;
        case DISCONNECTING_STATE:
            startDisconnectingState();
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            startSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
    }
    
    //run() implements Runnable
    @Override
    public void run() {
        // wait until a listener is attached before processing
        while (getProcessingDialogStateListener() == null) {
            // Busy-waits, yielding the CPU, so that no task runs and no state changes before a
            // listener is attached.
            Thread.yield();
        }
        // Prepares a Looper on this worker thread before the task runs. Once the task is done,
        // Looper.loop() below handles the messages already due, then returns.
        Looper.prepare();
        
        switch(stateType) {
        case CANCELING_DEVICE_SEARCH_STATE:
            runCancelingDeviceSearchState();
            break;
        case CONNECTING_STATE:
            runConnectingState();
            break;
        case DISCONNECTING_STATE:
            runDisconnectingState();
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            runSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
        Looper.myLooper().quitSafely();
        // quitSafely() must come first; otherwise loop() would block and the worker thread would
        // never end.
        Looper.loop();
    }
    
    protected void initCancelingDeviceSearchState() {
    }

    protected void startCancelingDeviceSearchState() {

        // Chooses where a canceled search leads: the hidden state if the UI was entered through
        // the start-connection process, otherwise the disconnected menu.
        if(getStateManager().getEnteredUiViaStartConnectionProcess() == true) {
            setNextState(getStateManager().getHiddenState());
        } else {
            setNextState(getStateManager().getMenuDisconnectedState());
        }

        setTitle(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
        setMessage(Strings.getStrings().get(StringNames.CANCELING_DEVICE_DISCOVERY_MESSAGE));
        setDone(false);

        Thread t = new Thread(this);
        t.start();
   }

    protected void runCancelingDeviceSearchState() {
        try{
            IDeviceSearch devSearch = getStateManager().getDeviceSearch();
            try {
                // An IOException from cancel(), or any Throwable, is swallowed; the next state
                // stays the one chosen in startCancelingDeviceSearchState.
                devSearch.cancel();
                // poll until the search has stopped
                while (devSearch.isSearching()) {
                    try {
                        // Polls every 250 ms. An interrupt is ignored and polling continues until
                        // isSearching() returns false.
                        Thread.sleep(250);
                    } catch (InterruptedException ie) {
                    }
                }
            } catch (IOException ioe) {                
            }
        } catch (Throwable t){
        }finally{
            setDone(true);
        }
    }

     void initConnectingState() {
    }
        
    /**
     * set's the IStreamConnector for the connection process. This must be set no
     * later than the start method is called.
     */
    void setStreamConnectorConnectingState(IStreamConnector connector) {
        this.connector = connector;
    }
  
    void setPostFailMessageStateConnectingState(State postFailMessageState){
        this.postFailMessageState = postFailMessageState;
    }

    protected void startConnectingState() {
        setDone(false);
        setTitle(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
        setMessage(Strings.getStrings().get(StringNames.CONNECTING_TO_CONTROLLER_MESSAGE, new String[] { connector.getName()}));
        // Sets a failure state with a null cause as the default. runConnectingState replaces it
        // with an exception-specific failure or with the success state.
        setNextState(getStateManager().getConnectionFailedMessageDialogState(null, postFailMessageState));

        // Fire off processing on a background thread.
        Thread t = new Thread(this);
        t.start();
    }

    protected void runConnectingState( ){
        try{
            Controller c = getStateManager().getController();
            try {
                // Recorded before connect(), so the attempt is stored even when the connection
                // fails.
                getStateManager().setLastAttemptedConnection(connector);
                c.connect(connector);
            }catch(SecurityException se){
                setNextState(getStateManager().getConnectionFailedMessageDialogState(se, postFailMessageState));
            }
            catch (IOException ioe) {              
                setNextState(getStateManager().getConnectionFailedMessageDialogState(ioe, postFailMessageState));
            }
    
            // Success is judged by isConnected() rather than by whether connect() threw. If it
            // threw but the controller reports connected, the success state overwrites the failure
            // state set in the catch block. The last stream connector is updated only on success.
            if (c.isConnected()) {
                getStateManager().setLastStreamConnector(connector);
                setNextState(getStateManager().getConnectionWorkedMessageDialogState());
            }
        } catch (Throwable t){
            // Any other Throwable, including one from getController(), leads to a failure state
            // with a null cause.
            setNextState(getStateManager().getConnectionFailedMessageDialogState(null, postFailMessageState));
        }finally {
            setDone(true);
        }
    }

    void initDisconnectingState() {
    }

    protected void startDisconnectingState() {
        setDone(false);
        setTitle(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
        IStreamConnector last = getStateManager().getLastStreamConnector();
        setMessage(Strings.getStrings().get(StringNames.DISCONNECTING_MESSAGE,
                new String[] { last.getName() }));
        // Failure is the default. It is replaced only when isConnected() is false after
        // disconnect(); an IOException from disconnect() is ignored because the outcome is read
        // from isConnected().
        setNextState(getStateManager().getDisconnectFailedMessageDialogState());
        
        // Fire off processing on a background thread.
        Thread t = new Thread(this);
        t.start();
    }

    protected void runDisconnectingState( ){
        try{
            Controller c = getStateManager().getController();
            try {
                c.disconnect();
            } catch (IOException ioe) {                
            }
            if (c.isConnected() == false) {
                setNextState(getStateManager()
                        .getDisconnectWorkedMessageDialogState());
            }
        } catch(Throwable t){
        }finally{
            setDone(true);
        }
    }

    void initSearchingForDevicesState() {
        // Wires cancel to the canceling-device-search state when the object is built, before
        // start() is ever called.
        setCancelState(getStateManager().getCancelingDeviceSearchState());
    }

    protected void startSearchingForDevicesState() {
        setDone(false);
        setTitle(Strings.getStrings().get(StringNames.CONTROLLER_TITLE));
        setMessage(Strings.getStrings().get(StringNames.SEARCHING_FOR_DEVICES_MESSAGE));
        // Remains the next state unless the search returns a non-empty list. A null list or a list
        // of size 0 keeps this "found no devices" state, while a list of size 2 switches to the
        // discovered-device list.
        setNextState(getStateManager().getFoundNoDevicesDialogState());

        // Fire off processing on a background thread.
        Thread t = new Thread(this);
        t.start();
    }

    protected void runSearchingForDevicesState(){
        // This object is passed as the progress monitor, so findDevices can report progress
        // through setMessage.
        IProgressMonitor pMonitor = this;
        
        try{
            IDeviceSearch devSearch = getStateManager().getDeviceSearch();
            try {
                devSearch.findDevices(pMonitor);
                Vector devList = devSearch.getStreamConnectorList();
                if ((devList != null) && (devList.size() > 0)) {
                    setNextState(getStateManager().getShowingDiscoveredDeviceListState());
                }
            }catch(SecurityException se){
                setNextState(getStateManager().getDeviceSearchErrorMessageState(se));
            }
            catch (IOException ioe) {
                setNextState(getStateManager().getDeviceSearchErrorMessageState(ioe));
            }
        }catch(Throwable t){
            // Any Throwable besides SecurityException or IOException also leads to the search
            // error state, carrying that Throwable.
            setNextState(getStateManager().getDeviceSearchErrorMessageState(t));
        }finally{
            setDone(true);
        }
    }

    //IProgressMonitor methods
    @Override
    public void setMessage(String s) {
        // Implements IProgressMonitor.setMessage by delegating to the dialog state, so progress
        // text from the device search replaces the dialog's message.
        super.setMessage(s);
    }
}
