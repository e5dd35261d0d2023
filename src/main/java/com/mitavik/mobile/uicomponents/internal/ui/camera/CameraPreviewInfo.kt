package com.mitavik.mobile.uicomponents.internal.ui.camera

/**
 * Size of the camera preview frames and the angle that turns them to the display.
 */
data class CameraPreviewInfo(
    val width: Int = 0,
    val height: Int = 0,
    val orientation: Int = 0
)
