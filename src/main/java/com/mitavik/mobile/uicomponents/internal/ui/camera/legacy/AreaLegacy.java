package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.graphics.Rect;
import android.hardware.Camera;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat;
import com.mitavik.mobile.uicomponents.internal.utils.CameraKt;

/**
 * Maps normalized 0..1 areas onto the Camera.Area grid of -1000..1000.
 */
public class AreaLegacy {
    // from -1000 to 1000
    private static final int MAX_AREA_COORD = 1000;
    private static final int MIN_AREA_COORD = -1000;

    private AreaLegacy() { }

    public static Camera.Area convertToCameraArea(@NonNull CameraFeaturesCompat.Area area, int orientation) {
        // The area is rotated to the orientation while still in 0..1, then scaled; the single area
        // gets weight 1, the lowest Camera.Area accepts.
        return convertToCameraAreaInternal(CameraKt.orientArea(area, orientation), 1);
    }

    private static Camera.Area convertToCameraAreaInternal(@NonNull CameraFeaturesCompat.Area area, int weight) {
        // Example: left 0.25 gives round(0.25 * 2000) - 1000 = -500; 0.5 gives 0, the view center.
        Rect cameraLegacyArea = new Rect(
                convertToCameraLegacyAreaCoordFormat(area.getLeft()),
                convertToCameraLegacyAreaCoordFormat(area.getTop()),
                convertToCameraLegacyAreaCoordFormat(area.getRight()),
                convertToCameraLegacyAreaCoordFormat(area.getBottom())
        );
        return new Camera.Area(cameraLegacyArea, weight);
    }

    /**
     * {@link android.hardware.Camera.Area} contains coordinates in the range [-1000; 1000]
     * <br/>
     * Position of the left top corner is [-1000, -1000], position
     * of the right bottom corner is [1000, 1000], the center of the
     * camera view is [0, 0].
     */
    private static int convertToCameraLegacyAreaCoordFormat(@FloatRange(from = 0, to = 1) float coord) {
        // MIN + allowed range * (coord - 0)/(1 - 0)
        return Math.round(coord * (MAX_AREA_COORD - MIN_AREA_COORD)) + MIN_AREA_COORD;
    }
}
