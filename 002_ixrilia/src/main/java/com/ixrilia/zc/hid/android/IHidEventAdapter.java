/*
 * Contract for receivers of gamepad events from HidEventAdapterManager; each handler returns true
 * when it consumed the event.
 */
package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.IStreamConnector;

public interface IHidEventAdapter extends IStreamConnector {
	public boolean onKeyDown(int keyCode, KeyEvent event);

	public boolean onKeyUp(int keyCode, KeyEvent event);

	public boolean onGenericMotionEvent(final MotionEvent event);
	
	public static String URI_PREFIX_HID_GAMEPAD = "hid://gamepad/";
}
