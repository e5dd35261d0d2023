package com.mitavik.mobile.uicomponents.internal.ui.camera.view

import android.graphics.Point
import android.util.Size

/**
 * Where the camera texture lies in its view: the view size, the texture size and the texture's
 * top-left corner in the view.
 */
data class AutoFitTexturePosition(
    val viewSize: Size,
    val textureViewSize: Size,
    val textureViewTopLeftPosition: Point
)
