package com.mitavik.mobile.uicomponents.internal.ui.camera;

/**
 * Camera state reported to the capture view, on the main thread.
 */
public interface CameraCompatCallbacks {
    void onCameraError(int errorCode);

    void onBackFacingCameraNotFound();

    void onCameraReady();
}
