/*
 * Connects a controller's StateManager to an Android activity that shows one dialog for each UI
 * state. The constructor stores the manager in a static table under its hash code and builds an
 * intent that carries that key. The public methods move a hidden state into a visible one and then
 * start the activity unless the state is still hidden. The activity looks the manager up from its
 * intent on every resume and every dialog dismissal, and replaces its dialog with one built for
 * the current state. It finishes when the state is hidden, unknown or cannot be reached.
 */
package com.ixrilia.zc.ui.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.ui.HiddenState;
import com.ixrilia.zc.ui.MessageDialogState;
import com.ixrilia.zc.ui.ProcessingDialogState;
import com.ixrilia.zc.ui.State;
import com.ixrilia.zc.ui.StateManager;
import com.ixrilia.zc.ui.UserChoiceState;

import java.util.Hashtable;

/**
 * Android specific implementation of the controller user interface.
 */
public final class ControllerAndroidUi {
    private static final String TAG = "ControllerAndroidUi";
    
    /**
     * Intent extra key.  ControllerAndroidUi.Activity uses this extra to determine which StateManager is associated with it.
     */
    static final String EXTENDED_STATE_MANAGER_ID = "id";
    
    /**
     * Lets the activity find its manager, because the intent can carry only the int key; each
     * constructor call adds or overwrites the entry for its manager's hash code.
     */
    static final Hashtable<Integer, StateManager> managers = new Hashtable<Integer, StateManager>();
    
    private final Intent intent;
    private final StateManager manager;
    
    /**
     * Static, so render() in every instance starts the activity from the context given to the most
     * recent constructor.
     */
    private static Context context;
    
    /**
     * Creates an instance of the controller user interface.
     * 
     * @param context The context used to start the controller menu activity.
     * @param controller The controller for which to provide the UI.
     */
    public ControllerAndroidUi(final Context context, final Controller controller) {
        Log.i(TAG, "ControllerAndroidUi(" + context + ", " + controller + ")");
        
        this.manager = StateManager.getStateManager(controller, AndroidApplicationStorage.getStorage(context));
        // The same int is used as the map key and as the intent extra, so the activity's lookup in
        // render() finds this manager.
        final int id = manager.hashCode();
        managers.put(Integer.valueOf(id), manager);
        
        ControllerAndroidUi.context = context;
        this.intent = new Intent(context, Activity.class);
        // SINGLE_TOP makes a repeated startActivity call reach a running top instance through
        // onNewIntent instead of stacking a new one; NEW_TASK is required when the context is not
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTENDED_STATE_MANAGER_ID, id);
    }
    
    /**
     * Shows the controller menu.
     */
    public void showControllerMenu() {
        Log.i(TAG, "showControllerMenu()");
        
        // Only a hidden state (type 0) is moved on; a state that is already visible is left as it
        // is, and render() just brings the activity forward again.
        final State state = manager.getCurrentState();
        // state type 0 = hidden
        if (state.getStateType() == 0) {
            ((HiddenState)state).showMenu();
        }
        
        render();
    }
    
    /**
     * Same as {@link #showControllerMenu()}, but for the case that the controller connection was lost unexpectedly.
     */
    public void showControllerMenuForUnexpectedDisconnect() {
        Log.i(TAG, "showControllerMenuForUnexpectedDisconnect()");
        
        final State state = manager.getCurrentState();
        if (state.getStateType() == 0) {
          ((HiddenState)state).showMenuForUnexpectedDisconnect();
        }
        
        render();
    }
    
    /**
     * Begins the connection process immediately, bypassing the main menu.
     */
    public void startConnectionProcess() {
        Log.i(TAG, "startConnectionProcess()");
        
        final State state = manager.getCurrentState();
        if (state.getStateType() == 0) {
            ((HiddenState)state).startConnectionProcess();
        }
        
        render();
    }
    
    /**
     * Gets the menu item name for the controller menu.
     */
    public String getControllerMenuName() {
        Log.i(TAG, "getControllerMenuName()");
        
        return manager.getControllerMenuName();
    }
    
    /**
     * Starts the activity only when the current state is not hidden, so a HiddenState call that
     * leaves the state hidden shows nothing.
     */
    private void render() {
        final State state = manager.getCurrentState();
        
        if (state.getStateType() != 0) {
            context.startActivity(intent);
        }
    }
    
    /**
     * An activity that displays the dialog for the current state of the controller user interface.
     */
    public static final class Activity extends android.app.Activity {
        private static final String TAG = "ControllerAndroidUi.Activity";
        
        /**
         * The dialog shown for the current state, or null; it is replaced on each render() and
         * cleared on destroy.
         */
        private Dialog dialog;
        
        public void onCreate(final Bundle savedInstanceState) {
            Log.i(TAG, "onCreate(" + savedInstanceState + ")");
            
            super.onCreate(savedInstanceState);
            // Must be requested before any content is set; the activity has no content of its own
            // and only hosts dialogs.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        protected void onNewIntent(final Intent intent) {
            Log.i(TAG, "onNewIntent(" + intent + ")");
            
            super.onNewIntent(intent);
            // Replaces the stored intent, so render() in the onResume that follows reads the
            // newest extra.
            setIntent(intent);
        }
        
        protected void onResume() {
            Log.i(TAG, "onResume()");
            
            super.onResume();
            // Each resume rebuilds the dialog from whatever state the manager holds now.
            render();
        }
        
        protected void onDestroy() {
            Log.i(TAG, "onDestroy()");
            
            super.onDestroy();
            
            // Dismisses the dialog without its listener, so a destroyed activity does not
            // re-render.
            removeDialog();
        }
        
        final void render() {
            Log.i(TAG, "render()");
            
            final Intent intent = getIntent();
            // Each of the three guards below logs an error and finishes, because no dialog can be
            // built without a manager and a state.
            if (!intent.hasExtra(EXTENDED_STATE_MANAGER_ID)) {
                Log.e(TAG, "Intent is missing extra EXTENDED_STATE_MANAGER_ID");
                finish();
                return;
            }
            
            final int id = intent.getIntExtra(EXTENDED_STATE_MANAGER_ID, -1);
            final StateManager manager = managers.get(Integer.valueOf(id));
            if (manager == null) {
                Log.e(TAG, "StateManager does not exist for " + id);
                finish();
                return;
            }
            final State state = manager.getCurrentState();
            if (state == null) {
                Log.e(TAG, "State is null for " + id);
                finish();
                return;
            }
            
            // The old dialog is cleared before a new one is built; its dismiss listener is removed
            // first, so closing it does not call render() again.
            removeDialog();
            
            final int type = state.getStateType();
            // 0 = hidden, 1 = user choice, 2 = processing dialog, 3 = message dialog
            switch (type) {
            case 1:
                // UserChoice is a builder, so create() produces the dialog.
                dialog = new UserChoice(this, (UserChoiceState)state).create();
                break;
                
            case 2:
                dialog = new ProcessingDialog(this, (ProcessingDialogState)state);
                break;
                
            case 3:
                dialog = new MessageDialog(this, (MessageDialogState)state);
                break;
                
            // A hidden state needs no dialog, so the activity closes.
            case 0:
                finish();
                return;
            default:
                Log.e(TAG, "Unknown state type " + type + " for " + id);
                finish();
                return;
            }
            
            // Every dismissal renders again; the dialogs' handlers call into the state before
            // closing, so this render() sees the state they leave and shows its dialog or
            // finishes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(final DialogInterface dialog) {
                    Log.i(TAG, "onDismiss(" + dialog + ")");
                    
                    render();
                }
            });
            
            dialog.setOwnerActivity(this);
            dialog.show();
        }
        
        private void removeDialog() {
            if (dialog != null) {
                // The listener is removed before dismiss(), otherwise this dismissal would trigger
                // render() while a replacement is being set up or after destroy.
                dialog.setOnDismissListener(null);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        }
    }
}
