package com.mitavik.mobile.uicomponents.internal.ui.camera;

import androidx.annotation.Nullable;

/**
 * A back-facing camera shown on a texture view: opened, released and configured by the capture
 * view, handed to the scenarios as CameraFeaturesCompat.
 */
public interface CameraCompat extends CameraFeaturesCompat {

    /**
     * Opens the camera; CameraCompatCallbacks tells when it is ready or failed.
     */
    void open();

    /**
     * Releases the camera and everything started for it.
     */
    void destroy();

    void release();

    void makePicture();

    boolean isCameraReady();

    boolean hasCamera();

    boolean hasFlashlight();

    boolean isFlashlightEnabled();

    void setFlashlightEnabled(boolean enabled);

    void setMeteringArea(@Nullable Area area);
}
