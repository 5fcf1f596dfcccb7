/*
 * Checks the answer HidDeviceCheckDialog gives for the gamepad from the keys pressed on it. answer
 * resumes an activity and runs the blocking waitForUserChoice on a worker thread while the main
 * looper is pumped. It waits for a new dialog, sends each key as a down then an up, and returns
 * the choice.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HidDeviceCheckDialogTest {
    /** Asks, on a resumed activity, what the gamepad is while the keys are pressed on it. */
    private static boolean answer(int... keys) throws Exception {
        Robolectric.buildActivity(IxriliaActivity.class).setup();
        // Remembers the last dialog, so that a second answer call waits for a fresh dialog instead
        // of reusing the previous one.
        final Dialog before = ShadowDialog.getLatestDialog();
        FutureTask<Boolean> choice =
            new FutureTask<Boolean>(() -> HidDeviceCheckDialog.waitForUserChoice(Gamepad.ID));
        // The call blocks until the user chooses, so it runs off the main thread.
        new Thread(choice).start();
        MainLooper.waitFor(() -> ShadowDialog.getLatestDialog() instanceof HidDeviceCheckDialog
            && ShadowDialog.getLatestDialog() != before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int key : keys) {
            dialog.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, key));
            dialog.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_UP, key));
        }
        MainLooper.waitFor(choice::isDone);
        return choice.get();
    }

    @Test
    public void enterIsAKeyboardAndAnArcadeKeyPairIsAnArcadeDevice() throws Exception {
        // Enter alone yields false; W followed by E yields true.
        assertFalse(answer(KeyEvent.KEYCODE_ENTER));
        assertTrue(answer(KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E));
    }
}
