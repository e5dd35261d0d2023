package com.mitavik.mobile.uicomponents.internal.ui.camera;

/**
 * Called at the moment a picture is taken.
 */
public interface ShutterCallbackCompat {
    void onShutter();
}
