/*
 * Turns a click in view coordinates into a small square area on the camera preview, expressed as
 * fractions of the texture view's width and height and clamped to the range 0 to 1.
 */
package com.mitavik.mobile.uicomponents.internal

import android.graphics.PointF
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTexturePosition
import kotlin.math.max
import kotlin.math.min

/**
 * Half the side of the area as a fraction of each dimension, so an unclamped area spans 0.1 of the
 * width and 0.1 of the height.
 */
private const val AREA_LINEAR_FRACTION_HALF = 0.05f

fun getClickAreaOnCamera(clickPoint: PointF, cameraPosition: AutoFitTexturePosition): CameraFeaturesCompat.Area {
    val positionInCameraView = PointF(clickPoint.x - cameraPosition.textureViewTopLeftPosition.x, clickPoint.y - cameraPosition.textureViewTopLeftPosition.y)
    val normalizedClickPos = PointF(positionInCameraView.x / cameraPosition.textureViewSize.width, positionInCameraView.y / cameraPosition.textureViewSize.height)
    // Example: a click at (150, 250) with the texture at (50, 50), sized 200 by 400, normalizes to
    // (0.5, 0.5) and gives bounds 0.45, 0.45, 0.55, 0.55, while a click on the left edge gives x
    // bounds 0 and 0.05.
    return CameraFeaturesCompat.Area(limitByAreaInterval(normalizedClickPos.x - AREA_LINEAR_FRACTION_HALF), limitByAreaInterval(normalizedClickPos.y - AREA_LINEAR_FRACTION_HALF),
            limitByAreaInterval(normalizedClickPos.x + AREA_LINEAR_FRACTION_HALF), limitByAreaInterval(normalizedClickPos.y + AREA_LINEAR_FRACTION_HALF))
}

/**
 * Each bound is clamped on its own, so an area near an edge shrinks rather than shifting inward.
 */
private fun limitByAreaInterval(areaInLinearUnits: Float) = min(max(areaInLinearUnits, 0f), 1f)
