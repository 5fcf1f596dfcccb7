/*
 * Shows a message state's title and text with one button. The button and the optional timeout both
 * call cancel(), so every way of closing the dialog reaches state.dismiss() through the single
 * cancel listener.
 */
package com.ixrilia.zc.ui.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixrilia.zc.ui.MessageDialogState;

import java.util.Timer;
import java.util.TimerTask;

final class MessageDialog extends AlertDialog {
    /**
     * Static and shared by all message dialogs; its one background thread runs the timeout tasks.
     */
    private static Timer timer = new Timer();
    
    private TimerTask task;
    
    MessageDialog(final Context context, final MessageDialogState state) {
        super(context);
        
        setTitle(state.getTitle());
        setMessage(state.getMessage());
        
        setButton(BUTTON_POSITIVE, state.getDismissCommandMessage(), new OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                MessageDialog.this.cancel();
            }
        });
        
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                state.dismiss();
            }
        });
        
        final long timeout = state.getTimeoutMS();
        // -1 means no timeout, so no task is scheduled.
        if (timeout != -1) {
            task = new TimerTask() {
                public void run() {
                    MessageDialog.this.cancel();
                }
            };
            timer.schedule(task, timeout);
        }
    }
    
    protected void onStop() {
        super.onStop();
        if (task != null) {
            // Drops a pending timeout, so a stopped dialog does not cancel later and call
            // state.dismiss() again.
            task.cancel();
        }
    }
}
