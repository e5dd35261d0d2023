/*
 * Exposes raw preview frames from a legacy Camera. The constructor registers a buffered preview
 * callback that forwards each frame to the current RawDataCallback, and frames arrive only in
 * buffers queued through addCallbackBuffer. Frames are dropped while no callback is set.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.hardware.Camera;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy;

public class CameraRawDataProxyLegacy implements CameraRawDataProxy {
    private final Camera mCamera;
    private RawDataCallback mRawDataCallback;

    public CameraRawDataProxyLegacy(Camera camera) {
        mCamera = camera;
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (mRawDataCallback != null) {
                    mRawDataCallback.onRawData(data);
                }
            }
        });
    }

    @Override
    public void addCallbackBuffer(byte[] data) {
        mCamera.addCallbackBuffer(data);
    }

    @Override
    public void onImage(@NonNull Image image) {
        // Needs a callback to have been set first; there is no null check on this path.
        mRawDataCallback.onImage(image);
    }

    @Override
    public void setRawDataCallback(@Nullable RawDataCallback callback) {
        mRawDataCallback = callback;
    }
}
