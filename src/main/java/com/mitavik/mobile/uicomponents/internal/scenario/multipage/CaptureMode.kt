package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/**
 * How pages are captured: the page limit, what the current session takes, and whether pages keep
 * fixed positions (ordered) rather than the order they were saved in.
 */
internal data class CaptureMode(
    val captureLimit: CaptureLimit,
    val sessionLimit: SessionLimit,
    val ordered: Boolean
)
