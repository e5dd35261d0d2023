/*
 * Runs a photo capture as a chain of handler messages between the main thread and a private
 * background HandlerThread, with this object as the Handler.Callback for both handlers.
 * takePicture posts to the main thread, which asks the Callback to make a picture. onPictureTaken
 * then hands the raw bytes with a snapshot of the orientation to the background thread. There the
 * bytes are decoded and a bitmap or an error goes back to the main thread, and the final result
 * reaches Callback.onCaptureFinished. The shared mAlive flag starts false, so nothing is delivered
 * until alive() is called, and destroy() stops later steps.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureInfo;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureSession;
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureSessionLegacy extends CaptureSession {
    private static final String TAG = "CaptureSessionLegacy";
    @NonNull
    private final Callback mCallback;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private final Handler mMainThreadHandler;
    /**
     * Read from both threads, so it is atomic; each onHandle* step checks it before reaching the
     * callback.
     */
    private final AtomicBoolean mAlive;
    /**
     * Latest orientation from setOrientation; it is only copied when a picture arrives.
     */
    private int orientation;
    /**
     * Orientation frozen at the moment of onPictureTaken, so a rotation while decoding does not
     * change the result.
     */
    private int mPictureOrientation;

    CaptureSessionLegacy(@NonNull Callback callback) {
        mCallback = callback;
        mBackgroundThread = new HandlerThread(TAG);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper(), this);
        mMainThreadHandler = new Handler(Looper.getMainLooper(), this);
        mAlive = new AtomicBoolean(false);
    }

    public void alive() {
        mAlive.set(true);
    }

    /**
     * Background messages are dropped and the thread ends after its queue drains; main-thread
     * messages still in flight are stopped by the cleared flag instead.
     */
    public void destroy() {
        mAlive.set(false);
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundThread.quitSafely();
    }

    @MainThread
    @Override
    public void onHandleCaptureError() {
        Logger.e(TAG, "Capture error");
        if (mAlive.get()) {
            mCallback.onCaptureFinished(null);
        }
    }

    @MainThread
    @Override
    public void onHandleCaptureResult(@NonNull PhotoCaptureResult result) {
        if (mAlive.get()) {
            mCallback.onCaptureFinished(result);
        }
    }

    @MainThread
    @Override
    public void onHandlePictureStored(@NonNull Bitmap photo) {
        // A bitmap can still arrive after destroy() because decoding was already running on the
        // background thread.
        if (!mAlive.get()) {
            Logger.w(TAG, "Picture stored, but camera session is destroyed.");
            return;
        }
        PhotoCaptureResult captureResult = new PhotoCaptureResult(photo, mPictureOrientation);
        Message.obtain(mMainThreadHandler, -1143079216, captureResult).sendToTarget();
    }

    @WorkerThread
    @Override
    public void onHandleStorePicture(@NonNull CaptureInfo captureInfo) {
        storePictureInMemory(captureInfo);
    }

    @MainThread
    @Override
    public void onHandleTakePicture() {
        if (mAlive.get()) {
            mCallback.makePicture();
        }
    }

    // Decodes the picture and reports the result (or an error) back to the main thread
    private void storePictureInMemory(@NonNull CaptureInfo captureInfo) {
        // A null bitmap means the bytes could not be decoded, and it is reported with its own
        // error message code.
        Bitmap photo = ByteArrayToRotatedBitmapKt.getBitmapFromByteArray(captureInfo.data);
        Message resultMessage = photo == null
                ? Message.obtain(mMainThreadHandler, -1160712179)
                : Message.obtain(mMainThreadHandler, -1412567296, photo);
        resultMessage.sendToTarget();
    }

    @MainThread
    public void onPictureTaken(byte[] data) {
        if (!mAlive.get()) {
            Logger.i(TAG, "Picture taken, but capture session is destroyed");
            return;
        }
        Logger.i(TAG, "Picture taken");
        // Snapshot taken on the main thread before the bytes leave it, so the CaptureInfo and the
        // later PhotoCaptureResult carry the same value.
        mPictureOrientation = orientation;
        Message.obtain(mBackgroundHandler, -791613427, new CaptureInfo(mPictureOrientation, data)).sendToTarget();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @MainThread
    public void takePicture() {
        if (mAlive.get()) {
            Logger.i(TAG, "Take picture");
            Message.obtain(mMainThreadHandler, -1426006272).sendToTarget();
        }
    }

    public interface Callback {
        void makePicture();

        void onCaptureFinished(@Nullable PhotoCaptureResult captureResult);
    }
}
