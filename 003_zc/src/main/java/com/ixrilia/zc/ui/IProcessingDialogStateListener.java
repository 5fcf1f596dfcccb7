package com.ixrilia.zc.ui;

/**
 * Callbacks run on whichever thread calls reportProgress or setDone, which may be a task thread.
 * messageUpdated can receive a null message.
 */
public interface IProcessingDialogStateListener {
    /**
     * Notify listener that processing is finished.
     * 
     * @param state Processing dialog state that is finished.
     */
    public void processingDone(final ProcessingDialogState state);

    /**
     * Notify listener that the processing dialog should display a new
     * message.
     * 
     * @param state Processing dialog state sending a new message.
     * @param message New info message.
     */
    public void messageUpdated(final ProcessingDialogState state,
            final String message);
}
