/*
 * Pairs a boundary with its source frame size and camera offset.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point
import android.util.Size

internal class BoundaryData(
    val boundary: Boundary,
    val size: Size,
    val cameraTopLeft: Point
)
