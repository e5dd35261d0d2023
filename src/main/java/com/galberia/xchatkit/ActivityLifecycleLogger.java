/*
 * Logs every activity lifecycle callback by class name, and on resume points SDLActivity's shared
 * state at the resumed activity. The resume handler also restarts an active camera capture so that
 * it runs under the newly resumed activity.
 */
package com.galberia.xchatkit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {
    ActivityLifecycleLogger() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        DebugLog.log(SDLActivity.TAG, "onActivityCreated " + activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DebugLog.log(SDLActivity.TAG, "onActivityDestroyed " + activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DebugLog.log(SDLActivity.TAG, "onActivityPaused " + activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The TipsActivity instance is skipped, so sharingActivity keeps the activity that was
            // in front before it and no capture restart happens.
            if (activity == TipsActivity.instance) {
                return;
            }
            SDLActivity.sharingActivity = activity;
            DebugLog.log(SDLActivity.TAG, "onActivityResumed " + activity.getClass().getName());
            // Capture restarts only when a capturer exists, user settings are loaded and the
            // camera is marked active. Size falls back to videoWidth and videoHeight, and frame
            // rate falls back to 15, when userData lacks those keys.
            if (SDLActivity.cameraCapturer != null && SDLActivity.userData != null && SDLActivity.cameraActive) {
                int width = SDLActivity.userData.optInt("width", SDLActivity.videoWidth);
                int height = SDLActivity.userData.optInt("height", SDLActivity.videoHeight);
                int frameRate = SDLActivity.userData.optInt("framerate", 15);
                SDLActivity.cameraCapturer.stopCapture();
                SDLActivity.cameraCapturer.startCapture(width, height, frameRate);
            }
        } catch (Exception e) {
            // Any failure is only logged, so a capture error never propagates out of the lifecycle
            // callback.
            DebugLog.log(SDLActivity.TAG, e.toString());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        DebugLog.log(SDLActivity.TAG, "onActivityStarted " + activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        DebugLog.log(SDLActivity.TAG, "onActivityStopped " + activity.getClass().getName());
    }
}
