package com.mitavik.mobile.uicomponents.internal.ui.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Steps of taking a picture, exchanged as CameraEvent messages between the main and a background
 * handler that both use this session as their callback.
 */
public abstract class CaptureSession implements Handler.Callback {

    public abstract void onHandleTakePicture();

    public abstract void onHandleStorePicture(@NonNull CaptureInfo captureInfo);

    public abstract void onHandlePictureStored(@NonNull Bitmap picture);

    public abstract void onHandleCaptureResult(@NonNull PhotoCaptureResult result);

    public abstract void onHandleCaptureError();

    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (message.what) {
            case CameraEvent.MSG_TAKE_PICTURE:
                onHandleTakePicture();
                return true;
            case CameraEvent.MSG_PICTURE_STORE:
                onHandleStorePicture((CaptureInfo) message.obj);
                return true;
            case CameraEvent.MSG_PICTURE_STORED:
                onHandlePictureStored((Bitmap) message.obj);
                return true;
            case CameraEvent.MSG_CAPTURE_RESULT:
                onHandleCaptureResult((PhotoCaptureResult) message.obj);
                return true;
            case CameraEvent.MSG_ERROR:
                onHandleCaptureError();
                return true;
            default:
                return false;
        }
    }
}
