package com.mitavik.mobile.uicomponents.internal.scenario.image

/**
 * Event given to the capture listener. Abstract rather than sealed, because the object-like events
 * (DocumentBoundaryNotFound, NotSureTooLongEvent, RequestAutoFocusEvent) are Java classes.
 */
internal abstract class ImageCaptureEvent
