package com.ixrilia.zc;

import android.app.Activity;

/**
 * Keeps the SDK's activity that is resumed now, for the parts of the SDK that need one (dialogs,
 * the application). The activities register themselves while they are resumed.
 */
public final class IxriliaActivityManager {
    private static volatile Activity activity;

    private IxriliaActivityManager() {
    }

    /** The resumed activity, or null while none is. */
    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity resumed) {
        activity = resumed;
    }
}
