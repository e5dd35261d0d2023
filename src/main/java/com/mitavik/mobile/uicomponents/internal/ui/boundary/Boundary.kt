package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point

/**
 * The four corners of a document as drawn on the screen.
 */
internal data class Boundary(
    val topLeft: Point,
    val topRight: Point,
    val bottomRight: Point,
    val bottomLeft: Point
)
