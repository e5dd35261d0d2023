package com.brilalix.com.utils;

import android.app.Activity;
import android.view.View;

/**
 * Status-bar icon colour for windows that the window-level call could not change: dark icons
 * (for a light status bar) through the decor view's light-status-bar flag.
 */
class StatusBarModeHelper {

    static void setDarkMode(Activity activity, boolean darkMode) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(darkMode ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
