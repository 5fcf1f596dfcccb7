/*
 * Resolves MotionEvent axis constants by name in its static block and reads axis values through
 * reflection. Below API level 12, or when a lookup fails, each constant is 0 and each value is
 * 0.0f.
 */
package com.ixrilia.zc;

import android.os.Build;
import android.view.MotionEvent;

class MotionEventZC {
	private static final String TAG_REFLECTION = "DEBUG";
    private static final boolean DEBUG_REFLECTION = false;
    
	private static int MotionEvent_get(final String s){
    	int ret = 0;
        if(Build.VERSION.SDK_INT >= 12){
        	try {
        		ret = android.view.MotionEvent.class.getField(s).getInt(null);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        return ret;
    }
	
    static final int AXIS_X;
    static final int AXIS_Y;
    static final int AXIS_Z;
    static final int AXIS_RZ;
    static final int AXIS_HAT_X;
    static final int AXIS_HAT_Y;
    static final int AXIS_LTRIGGER;
    static final int AXIS_RTRIGGER;
    
    /**
     * Unboxes the Float returned by getAxisValue(int) for the given axis id, usually one of the
     * constants above; any reflection failure yields 0.
     */
    static float getAxisValue(final MotionEvent me, final int axis){
    	float ret = 0;
    	if(Build.VERSION.SDK_INT >= 12){
    		try {
				ret = (Float)android.view.MotionEvent.class.
					getMethod("getAxisValue", Integer.TYPE).invoke(me, Integer.valueOf(axis));
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return ret;
    }
    
    static {
    	// Each blank final field must be assigned exactly once here; the order among them does not
    	// matter.
    	AXIS_X = MotionEvent_get("AXIS_X");
    	AXIS_Y = MotionEvent_get("AXIS_Y");
    	AXIS_Z = MotionEvent_get("AXIS_Z");
    	AXIS_RZ = MotionEvent_get("AXIS_RZ");
    	AXIS_HAT_X = MotionEvent_get("AXIS_HAT_X");
    	AXIS_HAT_Y = MotionEvent_get("AXIS_HAT_Y");
    	AXIS_LTRIGGER = MotionEvent_get("AXIS_LTRIGGER");
    	AXIS_RTRIGGER = MotionEvent_get("AXIS_RTRIGGER");
    }
}
