/*
 * Base activity that offers every key event and generic motion event to the shared
 * HidEventAdapterManager first, and passes it to normal Activity dispatch only when no adapter
 * claims it. onResume registers the activity with IxriliaActivityManager; onPause asks the HID
 * device check dialog to close and clears that registration.
 */
package com.ixrilia.zc;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import java.util.logging.Logger;

public class IxriliaActivity extends Activity {

    private static final String TAG =
            IxriliaActivity.class.getSimpleName();
    private static final Logger log_ =
            Logger.getLogger(IxriliaActivity.TAG);
    static {
        log_.setParent(Logger.getLogger("global"));
        // A null level makes this logger inherit its level from the global parent set just above.
        log_.setLevel(null);
    }
    private static final HidEventAdapterManager manager_ =
            HidEventAdapterManager.getInstance();

    /**
     * Protected hook so subclasses can change or bypass the manager call; the manager claims only
     * system-flagged key events in its gamepad key code ranges.
     */
    protected boolean dispatchKeyEventToAdapter(KeyEvent event) {
        return IxriliaActivity.manager_.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true stops the event from reaching the view hierarchy, so a claimed gamepad
        // key does not also act as normal input.
        if (dispatchKeyEventToAdapter(event) == true) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    protected boolean dispatchGenericMotionEventToAdapter(
            MotionEvent event) {
        return IxriliaActivity.manager_.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (dispatchGenericMotionEventToAdapter(event) == true) {
            return true;
        } else {
            return super.dispatchGenericMotionEvent(event);
        }
    }

    @Override
    protected void onResume() {
        // Registered for as long as this activity stays resumed.
        IxriliaActivityManager.setActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        HidDeviceCheckDialog.requestDismiss();
        IxriliaActivityManager.setActivity(null);
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 0xF001 is the HID device check dialog.
        if (id == 0xF001) {
            return HidDeviceCheckDialog.create(this);
        }
        return super.onCreateDialog(id);
    }
}
