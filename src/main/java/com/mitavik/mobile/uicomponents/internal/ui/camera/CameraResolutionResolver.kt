package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

internal object CameraResolutionResolver {

    /**
     * Gets the optimal camera preview size
     *
     * @param preferredPreviewSize preferred camera preview size
     * @param supportedSizes       supported sizes of the camera parameters
     * @return best preview size
     */
    @JvmStatic
    fun getOptimalPreviewSize(preferredPreviewSize: Size, supportedSizes: Array<Size>): Size =
        if (supportedSizes.contains(preferredPreviewSize)) {
            preferredPreviewSize
        } else {
            getOptimalSize(supportedSizes, preferredPreviewSize)
        }

    /**
     * @param sizes camera API supported sizes
     * @param size  view size
     * @return optimal camera size
     */
    private fun getOptimalSize(sizes: Array<Size>, size: Size): Size {
        // Width is matched against the larger view dimension and height against the smaller one.
        val maxCameraDimension = max(size.width, size.height).toDouble()
        val minCameraDimension = min(size.width, size.height).toDouble()
        var bestMaxDiff = Double.MAX_VALUE
        var bestMinDiff = Double.MAX_VALUE
        var optimalSize: Size? = null
        for (currentSize in sizes) {
            val maxDiff = Math.abs(currentSize.width - maxCameraDimension)
            val minDiff = Math.abs(currentSize.height - minCameraDimension)
            // A size replaces the best only if neither difference grows. A size better on one axis
            // but worse on the other is skipped, so the result depends on array order, and ties go
            // to later entries.
            if (maxDiff <= bestMaxDiff && minDiff <= bestMinDiff) {
                optimalSize = currentSize
                bestMaxDiff = maxDiff
                bestMinDiff = minDiff
            }
        }
        // Only an empty array reaches here, since the first size always passes the check.
        return optimalSize ?: throw IllegalArgumentException("Suitable size not found")
    }

    /**
     * Check if this CameraDevice is supported with [CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL].
     * Camera2 Api has three hardware levels LEGACY < LIMITED < FULL
     *
     * @param c             - the CameraDevices characteristics
     * @param requiredLevel - one of [CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED],
     *                      either [CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL]
     * @return true if this camera device supports the required hardware level, or better.
     */
    @JvmStatic
    fun isHardwareLevelSupported(
        c: CameraCharacteristics,
        requiredLevel: Int
    ): Boolean {
        val deviceLevel =
            c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        if (deviceLevel != null) {
            // LEGACY is handled apart because its constant does not sort below the other levels.
            if (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == deviceLevel) {
                return requiredLevel == deviceLevel
            }
            // deviceLevel is not LEGACY, can use numerical sort
            return requiredLevel <= deviceLevel
        }
        // A missing hardware level counts as unsupported.
        return false
    }
}
