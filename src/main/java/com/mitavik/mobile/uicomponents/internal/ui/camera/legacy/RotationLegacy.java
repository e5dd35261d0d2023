package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.view.Surface;

/**
 * Display rotation constants in degrees.
 */
public final class RotationLegacy {
    private RotationLegacy() {
    }

    public static int getDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
