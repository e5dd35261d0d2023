/*
 * Timer task that runs on each tick while image sharing is on. It feeds a fresh RGB_565 copy of
 * the shared image into the camera capturer, or into the screen capturer when no camera capturer
 * exists.
 */
package com.galberia.xchatkit;

import android.graphics.Bitmap;

import java.util.TimerTask;

final class FrameSnapshotTask extends TimerTask {
    FrameSnapshotTask() {
    }

    @Override
    public void run() {
        SDLActivity.FrameSink frameSink;
        // Sharing stops as soon as the flag is off or the image is missing or recycled.
        if (!SDLActivity.imageSharing || SDLActivity.sharedImage == null || SDLActivity.sharedImage.isRecycled()) {
            SDLActivity.stopImageSharing();
            return;
        } else if (SDLActivity.cameraCapturer != null) {
            frameSink = SDLActivity.cameraCapturer;
        } else if (SDLActivity.screenCapturer == null) {
            return;
        } else {
            frameSink = SDLActivity.screenCapturer;
        }
        frameSink.feedBitmap(SDLActivity.sharedImage.copy(Bitmap.Config.RGB_565, false));
    }

}
