package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/**
 * Defines whether pages capture session is finished when [pageCount] pages are saved.
 */
internal fun isCaptureLimitReached(captureLimit: CaptureLimit, pageCount: Int): Boolean {
    // For example, a fixed limit of 3 is reached at 3 or more saved pages.
    return when (captureLimit) {
        CaptureLimit.NoLimit -> false
        is CaptureLimit.Fixed -> captureLimit.pageCount <= pageCount
    }
}
