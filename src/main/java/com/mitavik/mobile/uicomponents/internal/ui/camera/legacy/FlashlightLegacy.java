/*
 * Switches a legacy android.hardware.Camera flash between off and on or torch through
 * Camera.Parameters. Every switch first checks availability with the package manager and the
 * camera's supported modes. The object also remembers the last requested state.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.util.List;

public class FlashlightLegacy {
    private static final String TAG = "FlashlightLegacy";

    private final Context mContext;
    /**
     * Holds the last requested state, set before the camera call, so it stays true even when
     * turnOn fails.
     */
    private boolean mIsFlashlightEnabled = false;

    FlashlightLegacy(@NonNull Context context) {
        mContext = context;
    }

    private boolean isFlashModeAvailable(@Nullable Camera camera, @NonNull String mode) {
        if (camera == null) {
            return false;
        }
        // getSupportedFlashModes can return null on cameras without flash, which counts as
        // unsupported.
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(mode);
    }

    private boolean setFlashMode(@NonNull Camera camera, @NonNull String mode) {
        if (!isAvailable(camera)) {
            Logger.i(TAG, "Flashlight is not available.");
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException error) {
            Logger.e(TAG, "Failed to set flashlight mode.", error);
            return false;
        }
    }

    public boolean isAvailable(@Nullable Camera camera) {
        if (camera == null) {
            return false;
        }
        PackageManager packageManager = mContext.getPackageManager();
        // The system feature alone is enough; the parameter checks below only run when it is
        // absent.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        }

        Camera.Parameters parameters = camera.getParameters();
        String defaultMode = parameters.getFlashMode();
        if (TextUtils.isEmpty(defaultMode)) {
            return false;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        // Only a list of exactly one entry is inspected: with ["off"] the result is false, while
        // with ["off", "on"] or a null list singleFlashMode is null and the result is true.
        String singleFlashMode = flashModes != null && flashModes.size() == 1 ? flashModes.get(0) : null;
        return !TextUtils.equals(singleFlashMode, Camera.Parameters.FLASH_MODE_OFF);
    }

    public boolean isFlashlightEnabled() {
        return mIsFlashlightEnabled;
    }

    /**
     * Clears the remembered state even if the camera refuses the change.
     */
    public boolean turnOff(@NonNull Camera camera) {
        mIsFlashlightEnabled = false;
        return setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF);
    }

    public boolean turnOn(@NonNull Camera camera) {
        mIsFlashlightEnabled = true;
        // Torch keeps the flash lit continuously; devices without it fall back to "on", which
        // fires the flash only at capture.
        String flashMode = isFlashModeAvailable(camera, Camera.Parameters.FLASH_MODE_TORCH)
                ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_ON;
        return setFlashMode(camera, flashMode);
    }
}
