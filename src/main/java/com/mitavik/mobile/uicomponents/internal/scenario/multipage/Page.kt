package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

/**
 * Contains all data of a single page, required by different actions.
 */
internal data class Page(
    val pageId: String,
    val documentBoundaryData: DocumentBoundaryData,
    val originalDocumentBoundaryData: DocumentBoundaryData,
    val documentSize: ImageCaptureScenario.DocumentSize,
    val index: Int
)
