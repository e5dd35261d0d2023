/*
 * Turns a document outline and its frame a quarter turn clockwise, keeping the corner order tied
 * to the same frame positions.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.common

import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

internal object DocumentBoundaryRotation {

    private fun rotatePointClockwise(point: ImmutablePoint, size: ImmutableSize): ImmutablePoint {
        // Maps (x, y) to (height - 1 - y, x). In a 100x50 frame, (0,0) becomes (49,0).
        return ImmutablePoint(size.height - 1 - point.y, point.x)
    }

    fun rotateClockwise(data: DocumentBoundaryData): DocumentBoundaryData {
        val rotatedPoints = data.documentBoundary.map {
            rotatePointClockwise(it, data.size)
        }.let { p ->
            p.indices.map { p[(it - 1 + p.size) % p.size] }
        }

        // Width and height swap because the frame turns on its side.
        val rotatedSize = ImmutableSize(data.size.height, data.size.width)

        return DocumentBoundaryData(rotatedPoints, rotatedSize)
    }
}
