/*
 * Reaches android.view.InputDevice and its MotionRange only through reflection. Each getter looks
 * a method up by name, invokes it on the wrapped platform object and, on any exception, prints the
 * stack trace and returns a default (0, 0.0f, null or an empty list). Callers typically list ids
 * with getDeviceIds, wrap each id with getDevice, then query getSources or getMotionRanges. The
 * SOURCE_ constants are read once during class initialization.
 */
package com.ixrilia.zc;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class InputDeviceZC {
    private static final String TAG_REFLECTION = "DEBUG";
    private static final boolean DEBUG_REFLECTION = false;
    
    /**
     * Declared before the SOURCE_ constants so it is already assigned when their initializers call
     * InputDevice_get. It is null if the class cannot be found, and every reflective call on it
     * then throws and falls back to its default.
     */
    private static final Class<?> mInputDeviceClass = LoadOrignClass("android.view.InputDevice");
    
    /**
     * Reads a public static int field of InputDevice by name. It returns 0 below API level 12 or
     * when the lookup fails, so a missing constant looks the same as a zero one.
     */
    private static int InputDevice_get(final String s){
    	int ret = 0;
        if(Build.VERSION.SDK_INT >= 12){
        	try {
        		ret = mInputDeviceClass.getField(s).getInt(null);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        return ret;
    }
    static final  int SOURCE_CLASS_MASK
    	= InputDevice_get("SOURCE_CLASS_MASK");
    static final int SOURCE_GAMEPAD
    	= InputDevice_get("SOURCE_GAMEPAD");
    static final int SOURCE_JOYSTICK
    	= InputDevice_get("SOURCE_JOYSTICK");
    static final int SOURCE_TOUCHSCREEN
    	= InputDevice_get("SOURCE_TOUCHSCREEN");

    
    static int[] getDeviceIds(){
    	if(Build.VERSION.SDK_INT >= 12){
    		try {
				return (int[])mInputDeviceClass.getMethod("getDeviceIds").invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return new int[0];
    }
    
    /**
     * Returns null below API level 12, on reflection failure, or when the platform has no device
     * for the id. This is the only place instances are built, so mInputDevice is never null.
     */
    static InputDeviceZC getDevice(final int id){
    	if(Build.VERSION.SDK_INT >= 12){
    		try {
    			final Object o = mInputDeviceClass.getMethod("getDevice", Integer.TYPE).invoke(null, Integer.valueOf(id));
    			return o == null ? null : new InputDeviceZC(o);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return null;
    }
    
    private Object mInputDevice = null;
    
    private InputDeviceZC(final Object o){
    	mInputDevice = o;
    }
    
    int getSources(){
    	int ret = 0;
    	try {
			ret = (Integer)mInputDeviceClass.getMethod("getSources").invoke(mInputDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    int getId(){
    	int ret = 0;
    	try {
			ret = (Integer)mInputDeviceClass.getMethod("getId").invoke(mInputDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    String getName(){
    	String ret = null;
    	try {
			ret = (String)mInputDeviceClass.getMethod("getName").invoke(mInputDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    /**
     * Wraps each MotionRange in turn; if a call fails partway, the entries added so far are
     * returned, and the list is empty if the lookup itself fails.
     */
    List<MotionRangeZC> getMotionRanges(){
    	final List<MotionRangeZC> listZC = new ArrayList<MotionRangeZC>();
    	try {
			final List<?> listRange = (List<?>)mInputDeviceClass.getMethod("getMotionRanges").invoke(mInputDevice);
			for(final Object r : listRange){
				listZC.add(new MotionRangeZC(r));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return listZC;
    }
    
    static final class MotionRangeZC {
    	/**
    	 * Loaded when MotionRangeZC is first initialized; the getters below return 0 or 0.0f if it
    	 * is null or a call fails.
    	 */
    	private static final Class<?> mMothionRangeClass = LoadOrignClass("android.view.InputDevice$MotionRange");
    	private Object mMotionRange;
    	private MotionRangeZC(Object o){
    		mMotionRange = o;
    	}
    	public int getAxis(){
    		int ret = 0;
        	try {
				ret = (Integer)mMothionRangeClass.getMethod("getAxis").invoke(mMotionRange);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	return ret;
    	}
    	public float getFlat(){
    		float ret = 0.0f;
        	try {
				ret = (Float)mMothionRangeClass.getMethod("getFlat").invoke(mMotionRange);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	return ret;
    	}
    	public float getMax(){
    		float ret = 0.0f;
        	try {
				ret = (Float)mMothionRangeClass.getMethod("getMax").invoke(mMotionRange);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	return ret;
    	}
    	public float getMin(){
    		float ret = 0.0f;
        	try {
				ret = (Float)mMothionRangeClass.getMethod("getMin").invoke(mMotionRange);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	return ret;
    	}
    }
    
    private static Class<?> LoadOrignClass(final String s){
    	Class<?> c = null;
    	try {
			c = Class.forName(s);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return c;
    }
}
