/*
 * Sets focus on a legacy android.hardware.Camera. It checks the device autofocus feature and the
 * camera's reported modes, then writes a focus mode or one focus area into the camera parameters.
 * Each change reads the Parameters, edits them and writes them back with setParameters. A null
 * camera makes auto and continuous do nothing.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.util.Collections;
import java.util.List;

public class AutoFocusLegacy {

    private static final String TAG = "AutoFocusLegacy";

    private final Context mContext;

    AutoFocusLegacy(@NonNull Context context) {
        mContext = context;
    }

    /**
     * A null camera, or one reporting zero focus areas, counts as unsupported.
     */
    private boolean isFocusAreaSupported(@Nullable Camera cameraApi1) {
        return cameraApi1 != null && cameraApi1.getParameters().getMaxNumFocusAreas() > 0;
    }

    private boolean isFocusModeAvailable(@Nullable Camera cameraApi1, @NonNull String focusMode) {
        if (cameraApi1 == null) {
            return false;
        }
        List<String> supportedFocusModes = cameraApi1.getParameters().getSupportedFocusModes();
        return supportedFocusModes != null && supportedFocusModes.contains(focusMode);
    }

    /**
     * If hasAutoFocus fails, the requested mode is only logged and the parameters stay unchanged.
     */
    private void setFocusMode(@NonNull Camera cameraApi1, @NonNull String focusMode) {
        if (hasAutoFocus(cameraApi1)) {
            Camera.Parameters cameraParameters = cameraApi1.getParameters();
            cameraParameters.setFocusMode(focusMode);
            cameraApi1.setParameters(cameraParameters);
        } else {
            Logger.i(TAG, "Focus modes are not supported.");
        }
    }

    public void auto(@Nullable Camera cameraApi1) {
        if (isFocusModeAvailable(cameraApi1, Camera.Parameters.FOCUS_MODE_AUTO)) {
            setFocusMode(cameraApi1, Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    void continuous(@Nullable Camera cameraApi1) {
        if (isFocusModeAvailable(cameraApi1, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            setFocusMode(cameraApi1, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    /**
     * True only when the system declares the autofocus feature and the camera lists
     * continuous-picture or auto mode. A null mode list counts as no support.
     */
    boolean hasAutoFocus(@NonNull Camera cameraApi1) {
        boolean hasAutoFocusFeature = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        if (!hasAutoFocusFeature) {
            return false;
        }

        List<String> supportedFocusModes = cameraApi1.getParameters().getSupportedFocusModes();
        return supportedFocusModes != null && (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                || supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO));
    }

    /**
     * Replaces the focus areas with exactly one area of weight 1, oriented by the preview
     * orientation and rescaled by AreaLegacy. For example, a left edge of 0.25 becomes
     * round(0.25*2000)-1000 = -500.
     */
    public void setFocusArea(@NonNull Camera cameraApi1, @NonNull CameraFeaturesCompat.Area area,
                             @NonNull CameraPreviewInfo cameraPreviewInfo) {
        if (isFocusAreaSupported(cameraApi1)) {
            Camera.Parameters parameters = cameraApi1.getParameters();
            parameters.setFocusAreas(Collections.singletonList(AreaLegacy.convertToCameraArea(area, cameraPreviewInfo.getOrientation())));
            cameraApi1.setParameters(parameters);
        }
    }

}
