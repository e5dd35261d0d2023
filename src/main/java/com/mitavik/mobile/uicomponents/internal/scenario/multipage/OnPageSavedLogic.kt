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

/**
 * What follows a saved page: the page viewer opens after a retake or an ordered take, and once the
 * capture limit is reached; otherwise capture goes on.
 */
internal class OnPageSavedLogic(private val captureModeHolder: CaptureModeHolder) {
    /** The page the viewer opens at. */
    var startViewerPageId: String?
        get() = captureModeHolder.startAsEditorPageId
        set(value) {
            captureModeHolder.startAsEditorPageId = value
        }

    fun shouldShowPageViewerAfterSave(pageCount: Int): Boolean {
        val mode = captureModeHolder.mode
        return mode.sessionLimit != SessionLimit.Free || isCaptureLimitReached(mode.captureLimit, pageCount)
    }
}
