/*
 * Bundles preview info, area of interest and raw data proxy for image capture;
 * createInfoForImageCapture fills it from one camera.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Rect

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

internal class InfoForImageCapture(
    val cameraPreviewInfo: CameraPreviewInfo,
    val areaOfInterest: Rect,
    val rawDataProxy: CameraRawDataProxy
)
