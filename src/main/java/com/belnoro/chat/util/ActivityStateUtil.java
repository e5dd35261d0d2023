package com.belnoro.chat.util;

import android.app.Activity;

public class ActivityStateUtil {
    /** False once the activity is finishing or destroyed. */
    public static boolean isActivityActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
