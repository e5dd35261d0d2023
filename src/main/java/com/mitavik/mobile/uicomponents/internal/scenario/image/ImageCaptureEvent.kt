package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * Sealed, so the set of events given to the capture listener is closed and `when` over them can be
 * exhaustive.
 */
internal sealed class ImageCaptureEvent
