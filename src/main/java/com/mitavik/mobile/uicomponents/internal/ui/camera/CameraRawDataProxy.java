/*
 * Contract for passing camera frames, as byte arrays or Image objects, to a RawDataCallback that
 * can be set or cleared with null. addCallbackBuffer hands in byte buffers.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera;

import android.media.Image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CameraRawDataProxy {
    void setRawDataCallback(@Nullable RawDataCallback callback);
    void addCallbackBuffer(byte[] buffer);
    void onImage(@NonNull Image image);

    interface RawDataCallback {
        void onRawData(@NonNull byte[] data);
        void onImage(@NonNull Image image);
    }
}
