/*
 * Paints an activity's status bar a solid colour. The translucent flag is cleared and the window
 * is told to draw the system bar background itself; without both, setStatusBarColor has no visible
 * effect.
 */
package com.lc.commonlib.statusbar;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/*************************************************
 * Description: 状态栏颜色
 **************************************************/
public class StatusBarCompat {

    public static void setStatusBarColor(Activity activity, int statusColor) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
    }
}
