/*
 * Adapts the capture session hooks so that only stored pictures and capture results do anything. A
 * stored picture is wrapped with the current `orientation` and posted to a main-looper Handler
 * whose callback is this session. A capture result is handed straight to the owner's `Callback`.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureSession
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult

internal class CaptureSessionCamera2(val callback: Callback) : CaptureSession() {
    interface Callback {
        fun onCaptureFinished(result: PhotoCaptureResult)
    }

    /**
     * Read when a picture is stored, so it must be set before `onHandlePictureStored` runs to be
     * carried into the result.
     */
    var orientation = 0

    override fun onHandleStorePicture(info: CaptureInfo) {
        //do nothing
    }

    override fun onHandleTakePicture() {
        // do nothing
    }

    override fun onHandleCaptureError() {
        // do nothing
    }

    /**
     * Passes the result on unchanged, on whatever thread the base session calls this hook.
     */
    override fun onHandleCaptureResult(result: PhotoCaptureResult) {
        callback.onCaptureFinished(result)
    }

    /**
     * Built with this session as its callback, so posted messages come back to the session on the
     * main thread.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper(), this)

    override fun onHandlePictureStored(picture: Bitmap) {
        val capturePhotoResult = PhotoCaptureResult(picture, orientation)
        // Handled on the main thread by this session's Handler.Callback
        Message.obtain(mainThreadHandler, -1143079216, capturePhotoResult).sendToTarget()
    }
}
