/*
 * Video frame listener for a PreviewWindow. Each bitmap frame is posted to the foreground
 * activity's UI thread as a FrameRenderTask, while the raw byte-array frame callback does nothing.
 */
package com.galberia.xchatkit;

import android.graphics.Bitmap;

class FrameForwarder implements SDLActivity.VideoFrameListener {
    final PreviewWindow preview;

    FrameForwarder(PreviewWindow previewWindow) {
        preview = previewWindow;
    }

    @Override
    public void onFrame(String downloadUrl, Bitmap bitmap, boolean isSend, boolean isScreenShare, int rotation) {
        SDLActivity.foregroundActivity.runOnUiThread(new FrameRenderTask(this, bitmap, rotation));
    }

    @Override
    public void onFrame(String str, byte[] data, int size, int size2, boolean isUser, boolean isScreenShare, int rotation) {
    }
}
