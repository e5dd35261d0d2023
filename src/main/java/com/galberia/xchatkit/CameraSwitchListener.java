/*
 * Receives the result of a camera switch: on success MuteCamera is called with 1 and then with 0,
 * and on failure the error text is only logged.
 */
package com.galberia.xchatkit;

import org.webrtc.CameraVideoCapturer;

final class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {
    CameraSwitchListener() {
    }

    @Override
    public void onCameraSwitchDone(boolean isBackCamera) {
        SDLActivity.MuteCamera(1);
        SDLActivity.MuteCamera(0);
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
        DebugLog.log(SDLActivity.TAG, errorDescription);
    }
}
