/*
 * Checks a found document boundary against the capture settings in three steps, returning false at
 * the first that fails: corner positions, then enclosed area, then side proportions against the
 * chosen document size.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSettingsRepository
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Decides whether a found document may be captured: its four corners lie in the frame, it covers
 * at least [MIN_AREA_FRACTION] of the frame, and, when a document size is set, its sides keep that
 * size's proportions within [ASPECT_TOLERANCE].
 */
internal object DocumentBoundaryConditionChecker {
    private const val MIN_AREA_FRACTION = 0.2f
    private const val ASPECT_TOLERANCE = 0.2f

    fun isConditionAcceptable(data: DocumentBoundaryData, settings: ImageCaptureSettingsRepository): Boolean {
        val points = data.documentBoundary
        val size = data.size
        // Only a quadrilateral is accepted, and a frame without positive sides is rejected before
        // any area is compared with it.
        if (points.size != 4 || size.width <= 0 || size.height <= 0) return false
        // Corners exactly on the frame edge, such as x equal to width, still pass.
        if (points.any { it.x < 0 || it.y < 0 || it.x > size.width || it.y > size.height }) return false

        // Shoelace formula.
        var doubleArea = 0L
        for (i in points.indices) {
            val a = points[i]
            val b = points[(i + 1) % points.size]
            // Long products keep large pixel coordinates from overflowing Int. The sum is twice
            // the signed area, and its sign follows the winding order; corners (0,0), (100,0),
            // (100,100), (0,100) sum to 20000, giving an area of 10000.
            doubleArea += a.x.toLong() * b.y - b.x.toLong() * a.y
        }
        val area = abs(doubleArea) / 2f
        // For a 1000 by 800 frame, the document must cover at least 160000 square pixels.
        if (area < MIN_AREA_FRACTION * size.width * size.height) return false

        val documentSize = settings.documentSize
        // ANY, or a size without positive sides, skips the proportion test.
        if (documentSize == ImageCaptureScenario.DocumentSize.ANY || documentSize.width <= 0f || documentSize.height <= 0f) {
            return true
        }
        val sides = points.indices.map { i ->
            val a = points[i]
            val b = points[(i + 1) % points.size]
            hypot((b.x - a.x).toFloat(), (b.y - a.y).toFloat())
        }
        // Opposite sides are averaged, so sides 0 and 2 give one dimension and sides 1 and 3 the
        // other; this relies on the corners going around the quadrilateral in order.
        val first = (sides[0] + sides[2]) / 2
        val second = (sides[1] + sides[3]) / 2
        if (first <= 0f || second <= 0f) return false
        val foundRatio = max(first, second) / min(first, second)
        val expectedRatio = max(documentSize.width, documentSize.height) / min(documentSize.width, documentSize.height)
        // Comparing larger over smaller ignores orientation. For a size of 210 by 297, the
        // expected ratio is about 1.414 and the tolerance about 0.283. Sides averaging 400 and 600
        // give 1.5 and pass, while 400 and 700 give 1.75 and fail.
        return abs(foundRatio - expectedRatio) <= ASPECT_TOLERANCE * expectedRatio
    }
}
