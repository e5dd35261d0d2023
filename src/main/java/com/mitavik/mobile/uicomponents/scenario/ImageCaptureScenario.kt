package com.mitavik.mobile.uicomponents.scenario

import android.graphics.Bitmap
import android.graphics.Point
import android.media.Image
import android.net.Uri
import androidx.annotation.UiThread
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImageCaptureService
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.image.DocumentBoundaryFound
import com.mitavik.mobile.uicomponents.internal.scenario.image.DocumentBoundaryNotFound
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureErrorEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSdkCallback
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSettingsRepository
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSuccess
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTaskScheduler
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTimeLogger
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureTipSettings
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureViewPresenter
import com.mitavik.mobile.uicomponents.internal.scenario.image.InfoForImageCapture
import com.mitavik.mobile.uicomponents.internal.scenario.image.NotSureTooLongEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.RequestAutoFocusEvent
import com.mitavik.mobile.uicomponents.internal.scenario.image.createInfoForImageCapture
import com.mitavik.mobile.uicomponents.internal.scenario.image.processGalleryUriOnBackground
import com.mitavik.mobile.uicomponents.internal.scenario.image.processTakenPictureOnBackground
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult

/**
 * Scenario of capturing one document image. While started it looks for the document in the camera
 * frames and captures it once the document is in place; manual capture takes a photo (or picks one
 * from the gallery) and finds the document in it. Each capture ends the run: start() again for the
 * next image. A new scenario is started.
 */
class ImageCaptureScenario(private val engine: Engine) : BaseCaptureScenario(), ImageCaptureSettings {

    interface Callback {
        @UiThread
        fun onImageCaptured(result: Result)

        @UiThread
        fun onError(exception: Exception)
    }

    /**
     * The captured image, and the document's corners in it (bottom-left, top-left, top-right,
     * bottom-right) when the image is not cropped to the document.
     */
    class Result(val bitmap: Bitmap, val documentBoundary: Array<Point>?)

    /** Size of a document in any unit, such as millimetres; ANY for documents of any size. */
    data class DocumentSize(val width: Float, val height: Float) {
        companion object {
            @JvmField
            val ANY = DocumentSize(0f, 0f)
        }
    }

    private val settings = ImageCaptureSettingsRepository()
    private var callback: Callback? = null
    private var isStarted = true
    private var isRunning = false
    private var isManualCaptureEnabled = true
    private var isFocusRequested = false

    /** Used on the camera thread only. */
    private var captureService: IImageCaptureService? = null
    @Volatile
    private var sdkCallback: ImageCaptureSdkCallback? = null
    private var rawDataProxy: CameraRawDataProxy? = null

    private val viewPresenter = ImageCaptureViewPresenter(::captureImageManually, ::onPickImageFromGalleryClick, ::onImageFromGalleryPicked)
    private val taskScheduler = ImageCaptureTaskScheduler(
        ::startOnBackground,
        ::stopOnBackground,
        ::processCaptureEventOnMain,
        ::processPictureOnBackground,
        ::processGalleryOnBackground,
        ::onImageProcessedOnMain
    )

    override var documentSize: DocumentSize
        get() = settings.documentSize
        set(value) {
            settings.documentSize = value
        }

    /** Tips shown instead of the capture view's own; null for those. */
    var tipSettings: ImageCaptureTipSettings? = null
        set(value) {
            field = value
            viewPresenter.setTipSettings(value)
        }

    override fun setCropEnabled(isCropEnabled: Boolean) {
        settings.isCropEnabled = isCropEnabled
    }

    /** Shows or hides the capture and gallery buttons' effect. */
    @UiThread
    fun setManualCaptureEnabled(isEnabled: Boolean) {
        isManualCaptureEnabled = isEnabled
        viewPresenter.enableCaptureControls(isEnabled)
    }

    @UiThread
    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    @UiThread
    fun start() {
        isStarted = true
        if (isScenarioReadyToUse) startCapture()
    }

    @UiThread
    fun stop() {
        isStarted = false
        if (isScenarioReadyToUse) stopCapture()
    }

    override fun onCameraReady() {
        val dependencies = getDependencies()
        viewPresenter.initialize(dependencies)
        viewPresenter.enableCaptureControls(isManualCaptureEnabled)
        taskScheduler.initialize(dependencies.handlerThread)
        dependencies.camera.setFocusCallback { isSuccess -> onAutoFocus(isSuccess) }
        dependencies.camera.setPicturesTakenCallback { result -> taskScheduler.scheduleProcessTakenPictureOnBackground(result) }
        if (isStarted) startCapture()
    }

    override fun onCameraStop() {
        stopCapture()
        val camera = getDependencies().camera
        camera.setFocusCallback(null)
        camera.removePicturesTakenCallback()
        viewPresenter.release()
        taskScheduler.release()
    }

    private fun startCapture() {
        if (isRunning) return
        isRunning = true
        ImageCaptureTimeLogger.INSTANCE.onAutoCaptureStarted()
        taskScheduler.scheduleStartOnBackground(createInfoForImageCapture(getDependencies().camera))
        viewPresenter.onScenarioStarted()
    }

    private fun stopCapture() {
        if (!isRunning) return
        isRunning = false
        taskScheduler.scheduleStopOnBackground()
        viewPresenter.onStop()
    }

    private fun startOnBackground(info: InfoForImageCapture) {
        stopOnBackground()
        val newCallback = ImageCaptureSdkCallback(engine, info.rawDataProxy, info.cameraPreviewInfo, settings) { event ->
            taskScheduler.scheduleProcessCaptureEventOnMain(event)
        }
        try {
            val service = engine.createImageCaptureService(newCallback)
            info.rawDataProxy.setRawDataCallback(object : CameraRawDataProxy.RawDataCallback {
                override fun onRawData(data: ByteArray) = service.submitRequestedFrame(data)
                override fun onImage(image: Image) = service.submitFrame(image)
            })
            val previewInfo = info.cameraPreviewInfo
            service.start(previewInfo.width, previewInfo.height, previewInfo.orientation, info.areaOfInterest)
            sdkCallback = newCallback
            captureService = service
            rawDataProxy = info.rawDataProxy
        } catch (exception: Exception) {
            info.rawDataProxy.setRawDataCallback(null)
            taskScheduler.scheduleProcessCaptureEventOnMain(ImageCaptureErrorEvent(exception))
        }
    }

    private fun stopOnBackground() {
        captureService?.stop()
        captureService = null
        rawDataProxy?.setRawDataCallback(null)
        rawDataProxy = null
        sdkCallback = null
    }

    private fun processCaptureEventOnMain(event: ImageCaptureEvent) {
        if (!isRunning && event !is ImageCaptureErrorEvent) return
        when (event) {
            is DocumentBoundaryFound -> viewPresenter.onImageBoundaryFoundEvent(event)
            is DocumentBoundaryNotFound -> viewPresenter.onImageBoundaryNotFoundEvent()
            is RequestAutoFocusEvent -> requestFocus()
            // The document is in place but the capture waits for a focus: focus again, unless a
            // focus is under way.
            is NotSureTooLongEvent -> if (!isFocusRequested) requestFocus()
            is ImageCaptureSuccess -> {
                ImageCaptureTimeLogger.INSTANCE.onAutoCaptureFinished()
                onImageReady(event.bitmap, event.documentBoundaryData)
            }
            is ImageCaptureErrorEvent -> {
                viewPresenter.enableCaptureControls(isManualCaptureEnabled)
                callback?.onError(event.exception)
            }
        }
    }

    private fun requestFocus() {
        if (!isScenarioReadyToUse) return
        isFocusRequested = true
        getDependencies().camera.focus(CameraFeaturesCompat.Area.FULL_AREA)
    }

    private fun onAutoFocus(isSuccess: Boolean) {
        isFocusRequested = false
        sdkCallback?.setAutoFocus(isSuccess)
    }

    private fun captureImageManually() {
        if (!isScenarioReadyToUse || !isRunning) return
        val camera = getDependencies().camera
        if (camera.isTakingPicture) return
        viewPresenter.enableCaptureControls(false)
        camera.takePicture()
    }

    private fun onPickImageFromGalleryClick(): Boolean = isManualCaptureEnabled && isRunning

    private fun onImageFromGalleryPicked(uri: Uri) {
        viewPresenter.enableCaptureControls(false)
        taskScheduler.scheduleProcessGalleryImageOnBackgroundOnBackground(uri)
    }

    private fun processPictureOnBackground(result: PhotoCaptureResult) {
        processOnBackground { processTakenPictureOnBackground(engine, result, settings) }
    }

    private fun processGalleryOnBackground(uri: Uri) {
        val context = getDependenciesOrNull()?.context ?: return
        processOnBackground { processGalleryUriOnBackground(engine, uri, context, settings) }
    }

    private inline fun processOnBackground(process: () -> Pair<Bitmap, DocumentBoundaryData?>) {
        try {
            val (image, boundary) = process()
            taskScheduler.scheduleOnImageProcessedOnMain(ImageCaptureTaskScheduler.ImageProcessedEvent(image, boundary))
        } catch (exception: Exception) {
            taskScheduler.scheduleProcessCaptureEventOnMain(ImageCaptureErrorEvent(exception))
        }
    }

    private fun onImageProcessedOnMain(event: ImageCaptureTaskScheduler.ImageProcessedEvent) {
        viewPresenter.enableCaptureControls(isManualCaptureEnabled)
        ImageCaptureTimeLogger.INSTANCE.onImageProcessed()
        onImageReady(event.image, event.documentBoundaryData)
    }

    private fun onImageReady(image: Bitmap, boundary: DocumentBoundaryData?) {
        if (!isRunning) return
        // One image per start.
        stop()
        callback?.onImageCaptured(Result(image, boundary?.documentBoundary?.toPointArray()))
    }

    private fun getDependenciesOrNull(): BaseCaptureScenario.Dependencies? = if (isScenarioReadyToUse) getDependencies() else null
}
