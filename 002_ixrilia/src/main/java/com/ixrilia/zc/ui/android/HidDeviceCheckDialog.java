/*
 * Asks the user to press keys on one input device and decides from them whether it is a keyboard
 * or an arcade pad. waitForUserChoice blocks its caller. It stores the device id in static state,
 * posts showDialog(0xF001) to the activity's main looper and polls doChecking every 500 ms. The
 * dialog instance, obtained through create, reads that device's key events in dispatchKeyEvent. It
 * writes checkResult and calls requestDismiss, which clears doChecking and so ends the wait.
 */
package com.ixrilia.zc.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IxriliaActivityManager;
import com.ixrilia.zc.StringNames;

import java.io.IOException;

public class HidDeviceCheckDialog extends AlertDialog {
    /**
     * Shared by the waiting thread and the dialog; cleared by requestDismiss, the dismiss listener
     * and the finally block of waitForUserChoice.
     */
    static volatile boolean doChecking = false;
    static final int RESULT_KEYBOARD = 1;
    static final int RESULT_ARCADE = 2;
    /**
     * 0 means no answer yet, which waitForUserChoice turns into an IOException.
     */
    static volatile int checkResult = 0;
    /**
     * 0 means no device is being checked, and dispatchKeyEvent then classifies nothing.
     */
    static int keyDeviceId = 0;

    public static final HidDeviceCheckDialog create(Context activityContext) {
        final Activity activity = IxriliaActivityManager.getActivity();
        // Returns null, so no dialog is built, unless an activity exists and a check is in
        // progress.
        if ((activity != null) && HidDeviceCheckDialog.doChecking) {
            return new HidDeviceCheckDialog(activityContext);
        }
        return null;
    }

    public static final void requestDismiss() {
        Activity activity = IxriliaActivityManager.getActivity();
        if (activity != null) {
            activity.removeDialog(0xF001);
        }
        HidDeviceCheckDialog.doChecking = false;
    }

    /**
     * Returns true for an arcade pad and false for a keyboard. Calling it on the main looper's
     * thread would sleep there, so the posted showDialog could not run.
     */
    public static final boolean waitForUserChoice(int deviceId) throws IOException {
        final Activity activity = IxriliaActivityManager.getActivity();
        if (activity == null) {
            throw new IOException();
        }
        try {
            // The state is set before posting so that create already sees doChecking as true when
            // the dialog is built.
            HidDeviceCheckDialog.keyDeviceId = deviceId;
            HidDeviceCheckDialog.checkResult = 0;
            HidDeviceCheckDialog.doChecking = true;
            Handler handler = new Handler(activity.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    activity.showDialog(0xF001);
                }
            });
            /* Wait for user input */
            while (HidDeviceCheckDialog.doChecking) {
                Thread.sleep(500);
            }
            // The activity was replaced during the wait, so the result no longer belongs to it.
            if (activity != IxriliaActivityManager.getActivity()) {
                throw new IOException();
            }
            // The dialog closed without ENTER or an arcade pair, for example after three presses.
            if (HidDeviceCheckDialog.checkResult == 0) {
                throw new IOException();
            }
            return HidDeviceCheckDialog.checkResult == RESULT_ARCADE;
        } catch (InterruptedException iex) {
            throw new IOException();
        } finally {
            // Reset on every exit, including exceptions, so the next call starts from an empty
            // state.
            HidDeviceCheckDialog.doChecking = false;
            HidDeviceCheckDialog.keyDeviceId = 0;
            HidDeviceCheckDialog.checkResult = 0;
        }
    }

    private HidDeviceCheckDialog(Context context) {
        super(context);
        Strings str = Strings.getStrings();
        this.setTitle(str.get(StringNames.HID_DEVICE_CHECK_TITLE));
        this.setMessage(str.get(StringNames.HID_DEVICE_CHECK_MESSAGE));
        // Any dismissal, not only requestDismiss, ends the polling loop.
        this.setOnDismissListener(mOnDismissListener);
    }

    private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            HidDeviceCheckDialog.doChecking = false;
        }
    };

    /* Detect keyboard or arcade device from the keys pressed on the checked device. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK is consumed so the user cannot close the dialog with it.
            return true;
        } else if (HidDeviceCheckDialog.keyDeviceId != 0) {
            if (event.getDeviceId() == HidDeviceCheckDialog.keyDeviceId) {
                /* Detect arcade key-pairs */
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        this.keyDown = event.getKeyCode();
                        break;
                    case KeyEvent.ACTION_UP:
                        // An up is recorded only after a down, so a release whose press the dialog
                        // never saw is ignored.
                        if (this.keyDown != 0) {
                            this.keyUp = event.getKeyCode();
                        }
                        break;
                }
                // Runs once a down/up has completed. For example, W then E: W gives no pair, so
                // prevKey becomes W and keyCount becomes 1. E then matches {W, E}, which marks the
                // device as arcade.
                if (this.keyUp != 0) {
                    if (this.keyUp == this.keyDown) {
                        if (this.keyDown == KeyEvent.KEYCODE_ENTER) {
                            /* pressed ENTER key, this is a keyboard */
                            HidDeviceCheckDialog.checkResult =
                                    HidDeviceCheckDialog.RESULT_KEYBOARD;
                            HidDeviceCheckDialog.this.requestDismiss();
                        } else if (checkArcadeKey(this.keyUp)) {
                            /* pressed one of the arcade game pad key-pairs */
                            HidDeviceCheckDialog.checkResult = HidDeviceCheckDialog.RESULT_ARCADE;
                            HidDeviceCheckDialog.this.requestDismiss();
                        }
                        // Counts every completed press, even one that has just set a result; on
                        // the third press the dialog closes anyway.
                        this.keyCount += 1;
                        if (this.keyCount > 2) {
                            /*
                             * Press keys more than 2 times? Terminate it
                             */
                            HidDeviceCheckDialog.this.requestDismiss();
                        }
                    }
                    // Cleared after each press, matched or not, so presses are judged one at a
                    // time.
                    this.keyDown = 0;
                    this.keyUp = 0;
                }
            }
        }
        // Events are still passed on to AlertDialog's own handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Row order matters: the first code must be pressed before the second.
     */
    private static final int arcadeKeySet[][] = new int[][] {
            {
                    KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E
            }, /* KEY_W_E */
            {
                    KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_C
            }, /* KEY_D_C */
            {
                    KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_Z
            }, /* KEY_X_Z */
            {
                    KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Q
            }, /* KEY_A_Q */
            {
                    KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_T
            }, /* KEY_Y_T */
            {
                    KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_R
            }, /* KEY_H_R */
            {
                    KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_F
            }, /* KEY_U_F */
            {
                    KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_N
            }, /* KEY_J_N */
            {
                    KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_M
            }, /* KEY_I_M */
            {
                    KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_P
            }, /* KEY_K_P */
            {
                    KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_G
            }, /* KEY_O_G */
            {
                    KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_V
            }, /* KEY_L_V */
    };

    /* Returns true if the previous key and this key form an arcade key-pair. */
    private final boolean checkArcadeKey(int keyUp) {
        // prevKey changes only when there is no match, so E followed by W is not a pair, but W
        // followed by E is.
        for (int[] keys : HidDeviceCheckDialog.arcadeKeySet) {
            if ((this.prevKey == keys[0]) && (keyUp == keys[1])) {
                return true;
            }
        }
        this.prevKey = keyUp;
        return false;
    }

    private int keyUp = 0;
    private int keyDown = 0;
    private int prevKey = 0;
    /**
     * Counts completed presses where down and up have the same code, over the dialog's lifetime.
     */
    private int keyCount = 0;
}
