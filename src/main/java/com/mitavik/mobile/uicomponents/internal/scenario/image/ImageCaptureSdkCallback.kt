/*
 * Receives per-frame callbacks from the engine's image capture service and turns them into
 * ImageCaptureEvent values for the listener. A frame is captured only when its result has an
 * image, its boundary passes DocumentBoundaryConditionChecker and autofocus succeeds. Any other
 * frame is reported as a boundary-found or boundary-not-found status, which also feeds the
 * not-sure and autofocus checkers. After the first capture, every later frame is ignored.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap
import android.graphics.Point
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImageCaptureService
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.createAndApplyCrop
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.AutoFocusChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.DocumentBoundaryConditionChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.SdkNotSureTooLongChecker
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

internal class ImageCaptureSdkCallback(
        private val engine: Engine,
        private val rawDataProxy: CameraRawDataProxy,
        private val cameraPreviewInfo: CameraPreviewInfo,
        private val settings: ImageCaptureSettingsRepository,
        private val captureEventListener: (ImageCaptureEvent) -> Unit
) : IImageCaptureService.Callback {
    /**
     * Set once by onCaptured and never reset, so this instance delivers at most one
     * ImageCaptureSuccess.
     */
    private var isCaptured = false

    private val conditionChecker = DocumentBoundaryConditionChecker
    private val sdkNotSureTooLongChecker = SdkNotSureTooLongChecker()
    private val autoFocusChecker = AutoFocusChecker()

    override fun onError(exception: Exception) {
        captureEventListener(ImageCaptureErrorEvent(exception))
    }

    override fun onRequestLatestFrame(byteArray: ByteArray) {
        rawDataProxy.addCallbackBuffer(byteArray)
    }

    override fun onFrameProcessed(status: IImageCaptureService.Status, result: IImageCaptureService.Result?) {
        if (isCaptured) {
            return
        }

        // A result that fails the capture checks falls through to the status path, so that frame
        // still produces boundary feedback.
        if (result != null && isAcceptableResultCaptured(result)) {
            onCaptured(result)
        } else {
            onNewStatus(status)
        }
    }

    private fun onCaptured(result: IImageCaptureService.Result) {
        isCaptured = true
        // With crop enabled the bitmap is already cut to the document, so no boundary is attached;
        // otherwise the boundary, in preview coordinates, travels with the uncropped frame.
        val documentBoundary = if (!settings.isCropEnabled) {
            getDocumentBoundary(result.DocumentBoundary)
        } else {
            null
        }

        captureEventListener(ImageCaptureSuccess(
                getBitmapFromResult(result),
                documentBoundary
        ))
    }

    private fun isAcceptableResultCaptured(result: IImageCaptureService.Result): Boolean {
        if (result.ImageBuffer == null) return false

        val newDocumentBoundary = result.DocumentBoundary?.let { getDocumentBoundary(it) } ?: return false

        val isBoundaryConditionAcceptable =
                conditionChecker.isConditionAcceptable(newDocumentBoundary, settings)
        return if (isBoundaryConditionAcceptable) {
            val isAutoFocusSuccessful = autoFocusChecker.isAutoFocusSuccessful()
            // A failed autofocus blocks the capture and is reported as NotSureTooLongEvent; the
            // frame then also goes through onNewStatus.
            if (!isAutoFocusSuccessful) {
                captureEventListener(NotSureTooLongEvent.INSTANCE)
                false
            } else {
                true
            }
        } else {
            false
        }
    }

    private fun getBitmapFromResult(result: IImageCaptureService.Result): Bitmap {
        engine.createImagingCoreAPI().use { imagingCoreApi ->
            imagingCoreApi.loadImage(
                    result.ImageBuffer, result.ImageWidth, result.ImageHeight,
                    result.ImageWidth).use { image ->
                if (settings.isCropEnabled) {
                    // Cropping runs before rotation, so it uses the engine's unrotated boundary
                    // and document size rather than the rotated DocumentBoundaryData.
                    createAndApplyCrop(
                            imagingCoreApi, result.DocumentBoundary, result.DocumentWidth,
                            result.DocumentHeight, image)
                }
                // The frame is turned upright with the preview, as its boundary is.
                val rotation = imagingCoreApi.createRotateOperation()
                rotation.Angle = cameraPreviewInfo.orientation
                rotation.apply(image)
                // The bitmap is built inside both use blocks, before the image and the imaging API
                // are closed.
                return image.toBitmap()
            }
        }
    }

    private fun onNewStatus(status: IImageCaptureService.Status) {
        if (status.DocumentBoundary == null) {
            // A frame with no boundary counts as a not-acceptable condition for both checkers
            // before the not-found event is sent.
            onNotAcceptableCondition()
            captureEventListener(DocumentBoundaryNotFound.INSTANCE)
        } else {
            onDocumentBoundaryFound(getDocumentBoundary(status.DocumentBoundary))
        }
    }

    private fun onDocumentBoundaryFound(documentBoundary: DocumentBoundaryData) {
        val isBoundaryConditionAcceptable = conditionChecker.isConditionAcceptable(documentBoundary, settings)
        if (isBoundaryConditionAcceptable) {
            onAcceptableCondition()
        } else {
            onNotAcceptableCondition()
        }

        // The found event is sent for acceptable and unacceptable boundaries alike, after any
        // not-sure or autofocus request event from onAcceptableCondition.
        captureEventListener(
                DocumentBoundaryFound(
                        documentBoundaryData = documentBoundary,
                        isAcceptableCondition = isBoundaryConditionAcceptable
                )
        )
    }

    private fun getDocumentBoundary(documentBoundary: Array<Point>) =
            ImageBoundaryConverter.getDocumentBoundary(documentBoundary, cameraPreviewInfo)

    private fun onAcceptableCondition() {
        // Commits come first so the checks below count this frame. The not-sure event takes
        // precedence, so no autofocus request is sent in the same frame.
        sdkNotSureTooLongChecker.commitAcceptableCondition()
        autoFocusChecker.commitAcceptableCondition()

        if (sdkNotSureTooLongChecker.isSdkNotSureTooLong()) {
            captureEventListener(NotSureTooLongEvent.INSTANCE)
        } else if (autoFocusChecker.shouldRequestAutoFocus()) {
            captureEventListener(RequestAutoFocusEvent.INSTANCE)
        }
    }

    private fun onNotAcceptableCondition() {
        sdkNotSureTooLongChecker.commitNotAcceptableCondition()
        autoFocusChecker.commitNotAcceptableCondition()
    }

    /**
     * Feeds an autofocus outcome from outside into the checker that isAcceptableResultCaptured
     * consults.
     */
    fun setAutoFocus(isSuccess: Boolean) {
        autoFocusChecker.setAutoFocus(isSuccess)
    }
}
