package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.StringNames;

/**
 * A superclass for all dialogs that display progresses.
 */
public abstract class ProcessingDialogState extends State {

    /** Progress dialog state listener. */
    private volatile IProcessingDialogStateListener listener;

    /** The string that is displayed for the operation. */
    private volatile String message;

    /** This variable is set to true when the operation has finished. */
    private volatile boolean done;

    /** The state that will be advanced to when operation is completed. */
    private State successState;

    /** The state that will be advanced to when the operation failed. */
    private State failureState;

    /**
     * Constructor.
     * 
     * @param stateManager The {@link StateManager} that this state
     *            belongs to.
     */
    public ProcessingDialogState(final StateManager stateManager) {
        // Every processing dialog has kind 2.
        super(2, stateManager);
    }

    /**
     * Report progress on the task.
     * 
     * @param message The message to display for the progress.
     */
    public synchronized void reportProgress(final String message) {
        // The message is kept so that a listener attached later gets it replayed by
        // setProcessingDialogStateListener.
        this.message = message;
        if (null != this.listener) {
            this.listener.messageUpdated(this, message);
        }
    }

    /**
     * Checks if this operation has completed.
     * 
     * @return The state of the Done variable.
     */
    public boolean isDone() {
        return this.done;
    }

    /**
     * Sets the Done variable for this class and notifies the listener when
     * it becomes true.
     * 
     * @param done When set to true indicates the task has completed.
     */
    public final synchronized void setDone(final boolean done) {
        // Only true notifies; false just resets the flag for a new run. This method and
        // setProcessingDialogStateListener share the lock, so a listener attached around
        // completion gets processingDone either here or from the replay.
        this.done = done;
        if (null != this.listener && done) {
            this.listener.processingDone(this);
        }
    }

    /**
     * Checks if this operation has success state.
     * 
     * @return True if this operation has a success state.
     */
    public boolean canCancel() {
        if (null != this.successState) {
            return true;
        }
        return false;
    }

    /**
     * Sets the next state for this class when the operation has succeeded.
     * 
     * @param successState The state to show when the operation has
     *            succeeded.
     */
    public final void setSuccessState(final State successState) {
        this.successState = successState;
    }

    /**
     * Advance to the success state. If there is no success state defined,
     * an IllegalStateException will be thrown.
     * 
     * @return The next state to display.
     */
    public synchronized State cancel() {
        if (canCancel()) {
            // The listener is cleared before leaving so callbacks from this dialog stop once it is
            // no longer shown.
            setProcessingDialogStateListener(null);
            return getManager().transitionTo(this, this.successState);
        }
        // Unlike next(), this does not require isDone(); it only needs a success state.
        throw new IllegalStateException();
    }


    /**
     * Set the fail state.
     * 
     * @param failState The failState passed in.
     */
    public final void setFailureState(final State failState) {
        this.failureState = failState;
    }

    /**
     * Advance to the failure state. If the operation is not done yet, an
     * IllegalStateException will be thrown.
     * 
     * @return The next state to display.
     */
    public State next() {
        // failureState is read at call time, so the task may replace it before calling
        // setDone(true).
        if (!isDone()) {
            throw new IllegalStateException();
        }
        setProcessingDialogStateListener(null);
        return getManager().transitionTo(this, this.failureState);
    }

    /**
     * Sets the listener.
     * 
     * @param listener The progress dialog state listener object to
     *            notify.
     */
    public synchronized void setProcessingDialogStateListener(
            final IProcessingDialogStateListener listener) {
        // A new listener immediately receives the current message, which is null if none was
        // reported. It also receives processingDone if the task is already done.
        this.listener = listener;
        if (null != listener) {
            listener.messageUpdated(this, this.message);
            if (this.done) {
                listener.processingDone(this);
            }
        }
    }

    /** The message reported last, or null. */
    public String getMessage() {
        return this.message;
    }

    /** Label of the command that cancels the operation. */
    public String getCancelCommandMessage() {
        return Strings.getStrings().get(StringNames.CANCEL_COMMAND_MESSAGE);
    }
}
