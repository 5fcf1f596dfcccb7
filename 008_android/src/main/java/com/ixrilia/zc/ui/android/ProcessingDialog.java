package com.ixrilia.zc.ui.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.ixrilia.zc.ui.IProcessingDialogStateListener;
import com.ixrilia.zc.ui.ProcessingDialogState;

final class ProcessingDialog extends ProgressDialog {
    ProcessingDialog(final Context context, final ProcessingDialogState state) {
        super(context);
        
        setTitle(state.getTitle());
        setMessage(state.getMessage());
        setIndeterminate(true);
        
        final boolean cancelable = state.canCancel();
        // When this is false, neither the back key nor a button can cancel, and state.cancel() is
        // unreachable.
        setCancelable(cancelable);
        
        if (cancelable) {
            setButton(BUTTON_NEGATIVE, state.getCancelCommandMessage(), new OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // cancel() rather than dismiss(), so the cancel listener runs and
                    // state.cancel() is called.
                    ProcessingDialog.this.cancel();
                }
            });
            
            setOnCancelListener(new OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    state.cancel();
                }
            });
        }
        
        state.setProcessingDialogStateListener(new IProcessingDialogStateListener() {
            // Bound to the thread that builds the dialog. Updates are posted through it, so
            // setMessage runs there whichever thread reports them.
            final Handler handler = new Handler();
            
            public void messageUpdated(final ProcessingDialogState source, final String newMessage) {
                handler.post(new Runnable() {
                    public void run() {
                        setMessage(newMessage);
                    }
                });
            }
            
            public void processingDone(final ProcessingDialogState source) {
                // Posted like the messages: a task that is done before this dialog shows gets
                // here while the dialog is being built, and a dismiss() then would come too early.
                // The state advances before dismiss(), so the render() triggered by the dismissal
                // sees the next state.
                handler.post(new Runnable() {
                    public void run() {
                        state.next();
                        dismiss();
                    }
                });
            }
        });
    }
}
