/*
 * Turns raw boundary points for a camera frame into DocumentBoundaryData sized to the preview,
 * then rotates that boundary clockwise in quarter turns to match the orientation in
 * CameraPreviewInfo.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Point
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryRotation
import com.mitavik.mobile.uicomponents.internal.scenario.common.toDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

internal object ImageBoundaryConverter {
    fun getDocumentBoundary(points: Array<Point>, info: CameraPreviewInfo): DocumentBoundaryData {
        var boundary = DocumentBoundaryData(
                points.toDocumentBoundary(),
                ImmutableSize(info.width, info.height)
        )

        val rotationCount = info.orientation.getClockwiseRotationCount()

        for (i in 0 until rotationCount) {
            boundary = DocumentBoundaryRotation.rotateClockwise(boundary)
        }

        return boundary
    }

    /**
     * Maps orientation degrees to quarter turns. Only exactly 90, 180 and 270 give turns, so 360,
     * -90 or 45 fall to 0 and leave the boundary unrotated.
     */
    private fun Int.getClockwiseRotationCount(): Int = when (this) {
        90 -> 1
        180 -> 2
        270 -> 3
        else -> 0
    }
}
