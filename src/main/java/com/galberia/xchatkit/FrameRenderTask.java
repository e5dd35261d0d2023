/*
 * Runs on the UI thread to show one bitmap frame in the preview window. It keeps the latest bitmap
 * in preview.frame and rotates the view by the frame's rotation in degrees.
 */
package com.galberia.xchatkit;

import android.graphics.Bitmap;

class FrameRenderTask implements Runnable {
    final Bitmap bitmap;
    final FrameForwarder listener;
    final int rotation;

    FrameRenderTask(FrameForwarder listener, Bitmap bitmap, int rotation) {
        this.listener = listener;
        this.bitmap = bitmap;
        this.rotation = rotation;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            listener.preview.frame = this.bitmap;
            listener.preview.previewView.setRotation((float) this.rotation);
            listener.preview.previewView.setImageBitmap(this.bitmap);
        } catch (Exception e) {
            // Errors are logged so one bad frame does not throw on the UI thread.
            DebugLog.log(PreviewWindow.TAG, e.toString());
        }
    }
}
