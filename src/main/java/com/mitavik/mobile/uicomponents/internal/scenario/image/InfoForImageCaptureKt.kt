/*
 * Builds an InfoForImageCapture from a CameraFeaturesCompat by reading its preview info and raw
 * data proxy, then deriving an area of interest that spans the whole preview in its displayed
 * orientation.
 */
@file:JvmName("InfoForImageCaptureKt")

package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Rect

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo

internal fun createInfoForImageCapture(camera: CameraFeaturesCompat): InfoForImageCapture {
    val cameraPreviewInfo = camera.cameraPreviewInfo
    val rawDataProxy = camera.rawDataProxy
    val aoi = gerAreaOfInterest(cameraPreviewInfo)
    return InfoForImageCapture(
        cameraPreviewInfo,
        aoi,
        rawDataProxy
    )
}

// Width and height are swapped when the preview is rotated by 90 or 270 degrees.
private fun gerAreaOfInterest(info: CameraPreviewInfo): Rect {
    val defaultRect = Rect(0, 0, info.width, info.height)
    val rotatedRect = Rect(0, 0, info.height, info.width)

    // For example, a 640x480 preview at 90 gives Rect(0, 0, 480, 640); any orientation other than
    // 90 or 270 keeps the unrotated size.
    return when (info.orientation) {
        0 -> defaultRect
        90 -> rotatedRect
        180 -> defaultRect
        270 -> rotatedRect
        else -> defaultRect
    }
}
