/*
 * Maps a boundary's four corners from its source frame size onto a target size, using one uniform
 * scale factor for both axes, then shifting each corner by the camera's top-left offset.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point
import android.util.Size
import kotlin.jvm.JvmStatic

internal object BoundaryScaler {

    private fun getRatio(width: Int, height: Int) = width / height.toFloat()

    private fun getRatio(size: Size): Float {
        return getRatio(size.width, size.height)
    }

    /**
     * Picks the scale that makes the source cover the target. For example, going from 1000x500
     * (ratio 2) to 500x500 (ratio 1) compares heights, giving a scale of 1.0, so the scaled width
     * overflows the target.
     */
    private fun getScale(fromSize: Size, toSize: Size): Float {
        val ratio = getRatio(fromSize)
        val toSizeViewRatio = getRatio(toSize)
        val (target, source) = if (toSizeViewRatio < ratio) {
            toSize.height to fromSize.height
        } else {
            toSize.width to fromSize.width
        }
        return getRatio(target, source)
    }

    @JvmStatic
    fun scaleBoundary(boundaryData: BoundaryData, toSize: Size): Boundary {
        val scale = getScale(boundaryData.size, toSize)
        return Boundary(
            topLeft = scalePoint(boundaryData.boundary.topLeft, scale, boundaryData.cameraTopLeft),
            topRight = scalePoint(boundaryData.boundary.topRight, scale, boundaryData.cameraTopLeft),
            bottomLeft = scalePoint(boundaryData.boundary.bottomLeft, scale, boundaryData.cameraTopLeft),
            bottomRight = scalePoint(boundaryData.boundary.bottomRight, scale, boundaryData.cameraTopLeft)
        )
    }

    /**
     * Truncates each scaled coordinate toward zero before adding the offset, so 10.9 becomes 10.
     */
    private fun scalePoint(point: Point, scale: Float, cameraTopLeft: Point) = Point(
        (point.x * scale).toInt() + cameraTopLeft.x,
        (point.y * scale).toInt() + cameraTopLeft.y
    )
}
