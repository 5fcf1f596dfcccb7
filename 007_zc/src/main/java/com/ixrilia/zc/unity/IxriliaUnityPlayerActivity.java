/*
 * Unity player activity that routes key and generic motion events to the shared
 * HidEventAdapterManager before Unity sees them, and that registers itself with
 * IxriliaActivityManager only while resumed. The static block checks that the SDK class can be
 * loaded, logs an error if it cannot, and then fetches the manager singleton once for all
 * instances. onCreateDialog supplies the plugin's HID device check dialog for one reserved ID and
 * passes every other ID to the superclass.
 */
package com.ixrilia.zc.unity;

import android.app.Dialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;
import com.ixrilia.zc.IxriliaActivityManager;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;
import com.ixrilia.zc.ui.android.UnityPluginHidDeviceCheckDialog;

public class IxriliaUnityPlayerActivity extends UnityPlayerActivity
{
    private static final String TAG = "Ixrilia Unity Android Plugin";
    private static final HidEventAdapterManager manager;

    static
    {
        try
        {
            // Loading the class by name only tests whether the SDK is present; a failure is logged
            // and startup continues.
            Class.forName("com.ixrilia.zc.IxriliaActivityManager");
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, "[FATAL ERROR!!] Ixrilia Android SDK is not linked. Ixrilia Android SDK 1.9.0 or later is required in order to use Ixrilia Unity Android Plugin.");
        }

        manager = HidEventAdapterManager.getInstance();
    }

    protected boolean dispatchKeyEventToAdapter(KeyEvent event)
    {
        // Let the HID event adapters handle the event first.
        if (manager.dispatchKeyEvent(event))
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // An event consumed by the adapters returns true and never reaches the Unity player.
        if (dispatchKeyEventToAdapter(event))
        {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }


    protected boolean dispatchGenericMotionEventToAdapter(MotionEvent event)
    {
        // Let the HID event adapters handle the event first.
        if (manager.dispatchGenericMotionEvent(event))
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        if (dispatchGenericMotionEventToAdapter(event))
        {
            return true;
        }

        return super.dispatchGenericMotionEvent(event);
    }


    @Override
    protected void onResume()
    {
        // Registered before super.onResume, so the activity is already set while the superclass
        // resumes.
        IxriliaActivityManager.setActivity(this);

        super.onResume();
    }


    @Override
    protected void onPause()
    {
        // Dismisses any device check dialog and clears the registered activity before the
        // superclass pauses, undoing the registration made in onResume.
        HidDeviceCheckDialog.requestDismiss();
        IxriliaActivityManager.setActivity(null);

        super.onPause();
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case 0xF001:
            dialog = UnityPluginHidDeviceCheckDialog.create(this);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }
}
