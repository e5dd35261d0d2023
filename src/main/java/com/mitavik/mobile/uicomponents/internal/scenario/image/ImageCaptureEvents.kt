package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData

/** The capture service failed. */
internal class ImageCaptureErrorEvent(val exception: Exception) : ImageCaptureEvent()

/** A document was captured: the image, and its boundary when the image is not cropped. */
internal class ImageCaptureSuccess(val bitmap: Bitmap, val documentBoundaryData: DocumentBoundaryData?) : ImageCaptureEvent()

/** A document boundary was found in a frame; acceptable when the document may be captured. */
internal class DocumentBoundaryFound(
    val documentBoundaryData: DocumentBoundaryData,
    val isAcceptableCondition: Boolean
) : ImageCaptureEvent()
