/*
 * Sets the metering area of a legacy android.hardware.Camera from a preview-space area. The area
 * is converted with the preview orientation, and the call is skipped when the camera is null or
 * has no metering areas.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.hardware.Camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;

import java.util.Collections;

public class MeteringLegacy {
    private MeteringLegacy() {
    }

    private static boolean isMeteringAreaSupported(@Nullable Camera camera) {
        return camera != null && camera.getParameters().getMaxNumMeteringAreas() > 0;
    }

    /**
     * Replaces any existing metering areas with exactly one, and previewInfo must not be null once
     * metering is supported.
     */
    public static void setMeteringArea(@Nullable Camera camera, @NonNull CameraFeaturesCompat.Area area, CameraPreviewInfo previewInfo) {
        if (!isMeteringAreaSupported(camera)) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setMeteringAreas(Collections.singletonList(
                AreaLegacy.convertToCameraArea(area, previewInfo.getOrientation())));
        camera.setParameters(parameters);
    }
}
