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
