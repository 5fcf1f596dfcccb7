/*
 * Watches key presses from the device id in HidDeviceCheckDialog.keyDeviceId and writes a
 * classification into that class's shared fields. A press counts when the same key goes down and
 * then up. ENTER sets checkResult to 1, and two keys forming a row of mArcadeKeySet in succession
 * set it to 2; each requests dismissal. Dismissing clears doChecking.
 */
package com.ixrilia.zc.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ixrilia.zc.IxriliaActivityManager;

public class UnityPluginHidDeviceCheckDialog extends AlertDialog {
	private static final String DIALOG_TITLE = "KEYBOARD TYPE CHECK";
	private static final String DIALOG_MESSAGE = "Press ENTER or START.";
	private int keyUp;
	private int keyDown;
	private int prevKey;
	private int keyCount;

	/**
	 * Returns null unless IxriliaActivityManager has an activity and doChecking is set; the
	 * activity is only tested, while the given context builds the dialog.
	 */
	public static final UnityPluginHidDeviceCheckDialog create(Context context) {
		final Activity activity = IxriliaActivityManager.getActivity();
		if (activity != null) {
	        if (HidDeviceCheckDialog.doChecking) {
	        	return new UnityPluginHidDeviceCheckDialog(context);
	        }
		}
		return null;
	}

	private UnityPluginHidDeviceCheckDialog(Context context) {
		super(context);
		setTitle(DIALOG_TITLE);
		setMessage(DIALOG_MESSAGE);
		setOnDismissListener(mOnDismissListener);
	}

	private final DialogInterface.OnDismissListener mOnDismissListener
	= new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface di) {
			// With the flag cleared, later create calls return null until it is set again.
			HidDeviceCheckDialog.doChecking = false;
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 後退キー・イベントは破棄する
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		// Events from other devices, or any event while keyDeviceId is 0, skip classification but
		// still reach the superclass.
		if (HidDeviceCheckDialog.keyDeviceId != 0 && event.getDeviceId() == HidDeviceCheckDialog.keyDeviceId) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				keyDown = event.getKeyCode();
				break;
			case KeyEvent.ACTION_UP:
				// A release with no recorded press is ignored.
				if (keyDown != 0) {
					keyUp = event.getKeyCode();
				}
				break;
			default:
				break;
			}
			if (keyUp != 0) {
				// A down and up of different keys is not a press; both are just reset.
				if (keyUp == keyDown) {
					if (keyDown == KeyEvent.KEYCODE_ENTER) {
						// Enterキーを検出
						HidDeviceCheckDialog.checkResult = 1;
						HidDeviceCheckDialog.requestDismiss();
					} else if (checkArcadeKey(keyUp)) {
						// 組み合わせのキーを続けて押すとアーケードコントローラ
						HidDeviceCheckDialog.checkResult = 2;
						HidDeviceCheckDialog.requestDismiss();
					}
					// Dismissal is requested on the third press even if no result was set.
					if (++keyCount > 2) {
						HidDeviceCheckDialog.requestDismiss();
					}
				}
				keyUp = keyDown = 0;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private final static int[][] mArcadeKeySet = {
		{KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E},
		{KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_C},
		{KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_Z},
		{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Q},
		{KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_T},
		{KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_R},
		{KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_F},
		{KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_N},
		{KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_M},
		{KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_P},
		{KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_G},
		{KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_V},
	};

	/*
	 * 指定したKeyCodeが前回のものと組み合わせになっていたらtrue
	 * そうでない場合はprevKeyを更新
	 */
	private final boolean checkArcadeKey(int keyUp) {
		// Example: W then E: the W call finds no row, stores W in prevKey and returns false; the E
		// call matches {W, E}.
		for (int[] keyCodes : mArcadeKeySet) {
			if (prevKey == keyCodes[0] && keyUp == keyCodes[1]) {
				return true;
			}
		}
		prevKey = keyUp;
		return false;
	}
}
