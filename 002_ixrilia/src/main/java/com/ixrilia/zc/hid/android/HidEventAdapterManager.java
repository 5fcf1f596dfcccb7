package com.ixrilia.zc.hid.android;

import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.AndroidHidEventAdapterManagerImpl;

import java.util.List;

/**
 * This class is used to manage HID IHidEventAdapter instances.
 * Activities forward their key events and generic motion events
 * to it, and it passes them on to every registered adapter.
 */
public abstract class HidEventAdapterManager {

    private static final String TAG_REFLECTION = "DEBUG";
    private static final boolean DEBUG_REFLECTION = false;
    
    private static int KeyEvent_get(final String s){
    	int ret = 0;
        if(Build.VERSION.SDK_INT >= 12){
        	try {
        		ret = KeyEvent.class.getField(s).getInt(null);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        return ret;
    }
	/**
	 * Fixed codes for D-pad up through center, 19 to 23, usable on every API level.
	 */
	private static final int KEYCODE_DPAD_UP = 19;
	private static final int KEYCODE_DPAD_CENTER = 23;
    /**
     * These read 0 below API 12, collapsing ranges 2 and 3 to 0..0.
     */
    private static final int KEYCODE_BUTTON_A = 
    		KeyEvent_get("KEYCODE_BUTTON_A");
    private static final int KEYCODE_BUTTON_MODE = 
    		KeyEvent_get("KEYCODE_BUTTON_MODE");
    private static final int KEYCODE_BUTTON_1 = 
    		KeyEvent_get("KEYCODE_BUTTON_1");
    private static final int KEYCODE_BUTTON_16 = 
    		KeyEvent_get("KEYCODE_BUTTON_16");
	private static final int KEYCODE_RANGE1_BEGIN = KEYCODE_DPAD_UP;
	private static final int KEYCODE_RANGE1_END = KEYCODE_DPAD_CENTER;
    private static final int KEYCODE_RANGE2_BEGIN = KEYCODE_BUTTON_A;
    private static final int KEYCODE_RANGE2_END = KEYCODE_BUTTON_MODE;
    private static final int KEYCODE_RANGE3_BEGIN = KEYCODE_BUTTON_1;
    private static final int KEYCODE_RANGE3_END = KEYCODE_BUTTON_16;


    /**
     * @return a HidEventAdapterManager instance.
     */
    public static HidEventAdapterManager getInstance() {
        return singleton_;
    }

    // Check the KeyEvent is come from the GAMEPAD or JOYSTICK
    private static boolean checkGamePadButtonEvent(KeyEvent event) {

        // Check the KeyEvent flags & 8 != 0 .
        // Constant Value: 8
        if ((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) == 0) {
            return false;
        }

        // The amount of button are more than 18, luckily,
        // KeyEvent.getKeyCode() provide contiguous Key code for 
        // most of the Joystick/Gamepad button.
        final int keyCode = event.getKeyCode();

        // A key counts as a gamepad button only in the D-pad range, KEYCODE_BUTTON_A to MODE, or
        // KEYCODE_BUTTON_1 to 16.
        if ((KEYCODE_RANGE1_BEGIN != 0 && KEYCODE_RANGE1_BEGIN <= keyCode && keyCode <= KEYCODE_RANGE1_END)
            || (KEYCODE_RANGE2_BEGIN <= keyCode && keyCode <= KEYCODE_RANGE2_END)
                || (KEYCODE_RANGE3_BEGIN <= keyCode && keyCode <= KEYCODE_RANGE3_END)) {
            return true;
        }

        return false;
    }

    /**
     * Each dispatch locks on the returned list, so code that changes it must hold the same lock.
     */
    protected abstract List<IHidEventAdapter> getAdapters();

    // Dispatch the KeyEvent to the corresponding handler
    // if the key event is a joystick/gamepad key return true,
    // otherwiser return false.
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        // Only system-flagged keys in the gamepad ranges reach adapters; anything else returns
        // false so the activity handles it.
        if (checkGamePadButtonEvent(event) == false) {
            return handled;
        }

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                final List<IHidEventAdapter> adapters = getAdapters();
                synchronized (adapters) {
                    final int size = adapters.size();
                    for (int i = 0; i < size; i++) {
                        // h is computed before the OR, so every adapter gets the event even after
                        // an earlier one consumed it.
                        boolean h = 
                        		adapters.get(i).onKeyDown(event.getKeyCode(), event);
                        handled = handled || h;
                    }
                }
            }
                break;

            case KeyEvent.ACTION_UP: {
                final List<IHidEventAdapter> adapters = getAdapters();
                synchronized (adapters) {
                    final int size = adapters.size();
                    for (int i = 0; i < size; i++) {
                        boolean h = adapters.get(i).onKeyUp(event.getKeyCode(), event);
                        handled = handled || h;
                    }
                }
            }
                break;
            // Other actions such as ACTION_MULTIPLE reach no adapter and report unhandled.
            default:
            	break;
        }
        
        return handled;
    }

    // Dispatch the generic motion event to corresponding handler.
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        boolean handled = false;
        // No source filter here: every generic motion event goes to all adapters.
        List<IHidEventAdapter> adapters = getAdapters();

        synchronized (adapters) {
            final int size = adapters.size();
            for (int i = 0; i < size; i++) {
                boolean h = adapters.get(i).onGenericMotionEvent(event);
                handled = handled || h;
            }
        }
        return handled;
    }

    // Shared instance returned by getInstance().
    private static final HidEventAdapterManager singleton_ = 
    		new AndroidHidEventAdapterManagerImpl();
}
