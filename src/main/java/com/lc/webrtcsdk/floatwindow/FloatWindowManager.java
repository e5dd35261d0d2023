package com.lc.webrtcsdk.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Overlay ("draw over other apps") permission for the minimised call window. The settings screen
 * is started for result 495, which VideoFrameActivity.onActivityResult checks.
 */
public class FloatWindowManager {
    private static final int REQUEST_OVERLAY = 495;
    private static FloatWindowManager instance;

    private FloatWindowManager() {
    }

    public static synchronized FloatWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    public boolean checkPermission(Activity activity) {
        return Settings.canDrawOverlays(activity);
    }

    public void applyPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY);
    }
}
