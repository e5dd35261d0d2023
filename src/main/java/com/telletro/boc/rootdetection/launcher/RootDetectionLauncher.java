/*
 * Opens the root-check activity for a result from the calling activity. Both entry points reach
 * startActivityForResult with request code 10, so the caller's onActivityResult should compare
 * against requestCode and not against any value it passed in.
 */
package com.telletro.boc.rootdetection.launcher;

import android.app.Activity;
import android.content.Intent;

import com.telletro.boc.rootdetection.ui.RootDetectionActivity;

public class RootDetectionLauncher {
    public static final int requestCode = 10;

    public static void start(Activity currentActivity) {
        startWithRequestCode(currentActivity, requestCode);
    }

    // The passed request code is ignored; the fixed request code is always used.
    public static void startWithRequestCode(Activity currentActivity, int requestCode) {
        Intent intent = new Intent(currentActivity, RootDetectionActivity.class);
        currentActivity.startActivityForResult(intent, RootDetectionLauncher.requestCode);
    }
}
