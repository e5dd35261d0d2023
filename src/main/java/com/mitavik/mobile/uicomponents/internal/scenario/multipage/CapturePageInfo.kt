/*
 * Decides which page a new capture targets: the page id when an existing page is replaced, and the
 * index the capture takes. createCapturePageInfo branches on the capture limit, then each helper
 * branches on the session limit. Retakes keep the session's page id, and combinations that are not
 * handled throw IllegalStateException.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

/**
 * Contains info about a captured page.
 *
 * @param captureIndex Index that was calculated for page in capture.
 * @param documentSize Document size that was specified in capture.
 */
internal data class CapturePageInfo(
        val pageId: String?,
        val captureIndex: Int,
        var documentSize: ImageCaptureScenario.DocumentSize = ImageCaptureScenario.DocumentSize.ANY
)

internal fun createCapturePageInfo(captureMode: CaptureMode, pages: List<Page>): CapturePageInfo {
    val sessionLimit = captureMode.sessionLimit
    return when (captureMode.captureLimit) {
        CaptureLimit.NoLimit -> createCapturePageInfoForNoLimit(sessionLimit, pages)
        is CaptureLimit.Fixed -> createCapturePageInfoForFixed(sessionLimit, captureMode.ordered, pages)
    }
}

private fun createCapturePageInfoForFixed(
    sessionLimit: SessionLimit,
    isOrdered: Boolean,
    pages: List<Page>
): CapturePageInfo {
    return when (sessionLimit) {
        SessionLimit.Free ->
            if (isOrdered) {
                // Fills the first gap in page indices: for pages with indices 0, 1, 3 the result
                // is 2.
                CapturePageInfo(pageId = null, captureIndex = findInsertPageIndex(pages))
            } else {
                // Appends at the end: with 4 pages the capture index is 4.
                CapturePageInfo(pageId = null, captureIndex = pages.size)
            }
        is SessionLimit.RetakeUnordered -> {
            val pageId = sessionLimit.pageId
            // This index is the page's list position, not the index the session carries.
            val index = findPageIndex(pageId, pages)
            CapturePageInfo(pageId = pageId, captureIndex = index)
        }
        is SessionLimit.RetakeOrdered -> CapturePageInfo(pageId = sessionLimit.pageId, captureIndex = sessionLimit.index)
        is SessionLimit.TakeOrdered -> CapturePageInfo(pageId = null, captureIndex = sessionLimit.index)
    }
}

private fun createCapturePageInfoForNoLimit(sessionLimit: SessionLimit, pages: List<Page>): CapturePageInfo {
    // Without a fixed limit, ordered sessions reach the throwing branch.
    return when (sessionLimit) {
        SessionLimit.Free -> CapturePageInfo(pageId = null, captureIndex = pages.size)
        is SessionLimit.RetakeUnordered -> {
            val pageId = sessionLimit.pageId
            val index = findPageIndex(pageId, pages)
            CapturePageInfo(pageId = pageId, captureIndex = index)
        }
        else -> throw IllegalStateException("Session with no limit can't be ordered")
    }
}

private fun findInsertPageIndex(pages: List<Page>): Int {
    val size = pages.size
    for (i in 0 until size) {
        // If no page differs from its position, the size is returned.
        if (pages[i].index != i) {
            return i
        }
    }
    return pages.size
}

private fun findPageIndex(pageId: String, pages: List<Page>): Int {
    // indexOfFirst gives -1 when no page has this id.
    val index = pages.indexOfFirst { it.pageId == pageId }
    if (index < 0 || pages.size <= index) {
        throw IllegalStateException("Retake page is not in pages")
    }
    return index
}
