/*
 * Turns an area given as fractions of the sensor into a camera2 metering rectangle in sensor
 * pixels. The area is first rotated by `orientArea` through the angle between the display rotation
 * and the sensor orientation, then scaled by the sensor width and height.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2

import android.graphics.Rect
import android.hardware.camera2.params.MeteringRectangle
import android.view.Surface
import android.view.WindowManager
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.utils.orientArea
import kotlin.math.roundToInt

internal fun meteringRectangle(
    sensorSize: Rect,
    area: CameraFeaturesCompat.Area,
    sensorOrientation: Int,
    windowManager: WindowManager
): MeteringRectangle {
    val width = sensorSize.width()
    val height = sensorSize.height()
    // Adding 360 keeps the value non-negative before the modulo; display ROTATION_90 with sensor
    // 90 gives (360-90+90)%360 = 0.
    val rotationDegrees =
        (360 - toRotationDegrees(windowManager.defaultDisplay.rotation) + sensorOrientation) % 360
    val orientedArea = orientArea(area, rotationDegrees)
    // Coordinates start at zero; for example, left 0.25 on a 4000-wide sensor gives 1000.
    val surfaceRect = Rect(
        (orientedArea.left * width).roundToInt(),
        (orientedArea.top * height).roundToInt(),
        (orientedArea.right * width).roundToInt(),
        (orientedArea.bottom * height).roundToInt()
    )
    return MeteringRectangle(surfaceRect, MeteringRectangle.METERING_WEIGHT_MAX - 1)
}

/**
 * Any rotation value other than the three listed maps to 0.
 */
private fun toRotationDegrees(rotation: Int): Int {
    return when (rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}
