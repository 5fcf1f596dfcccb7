/*
 * Gives list screens the same event routing and lifecycle registration as IxriliaActivity. Key and
 * generic motion events go to the shared HidEventAdapterManager first and fall back to
 * ListActivity handling only when no adapter claims them, while resume and pause set and clear the
 * IxriliaActivityManager entry.
 */
package com.ixrilia.zc;

import android.app.Dialog;
import android.app.ListActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

/**
 * Same adapter-first routing as IxriliaActivity, for list screens.
 */
public class IxriliaListActivity extends ListActivity {

    private static final String TAG =
            IxriliaListActivity.class.getSimpleName();
    /**
     * Same shared singleton as IxriliaActivity, so both activity types feed the same adapters.
     */
    private static final HidEventAdapterManager manager_ =
            HidEventAdapterManager.getInstance();

    /**
     * Overridable hook; the result is true if any adapter's handler returned true, because the
     * manager ORs all adapter results.
     */
    protected boolean dispatchKeyEventToAdapter(KeyEvent event) {
        return IxriliaListActivity.manager_.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (dispatchKeyEventToAdapter(event) == true) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    protected boolean dispatchGenericMotionEventToAdapter(
            MotionEvent event) {
        return IxriliaListActivity.manager_.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Generic motion events go to every adapter without the key-code filtering that is applied
        // to key events.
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
        // Pausing undoes onResume: the check dialog is asked to close and the activity is
        // unregistered before the superclass call.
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
