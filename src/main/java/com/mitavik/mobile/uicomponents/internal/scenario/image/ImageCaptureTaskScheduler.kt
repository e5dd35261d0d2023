/*
 * Moves capture work between a background HandlerThread and the main thread by wrapping each
 * request in a Message whose what code selects one of six callbacks. The schedule methods post to
 * one of two handlers, and each handler's callback casts msg.obj back to the type its code was
 * paired with. initialize must run first; before it or after release the handlers are null and
 * schedule calls are dropped silently.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult

internal class ImageCaptureTaskScheduler(
	private val startOnBackground: (InfoForImageCapture) -> Unit,
	private val stopOnBackground: () -> Unit,
	private val processCaptureEventOnMain: (ImageCaptureEvent) -> Unit,
	private val processTakenPictureOnBackground: (PhotoCaptureResult) -> Unit,
	private val processGalleryImageOnBackground: (Uri) -> Unit,
	private val onImageProcessedOnMain: (ImageProcessedEvent) -> Unit,
) {
	private var backgroundHandler: Handler? = null

	/**
	 * Volatile so that a write from initialize or release is seen by whichever thread next posts a
	 * main-thread event.
	 */
	@Volatile
	private var mainHandler: Handler? = null

	/**
	 * Returning true marks the message as consumed by the callback; an unknown what throws on the
	 * background looper thread.
	 */
	private fun handleMessageBackground(msg: Message): Boolean {
		when (msg.what) {
			START_MESSAGE_WHAT -> startOnBackground(msg.obj as InfoForImageCapture)
			STOP_MESSAGE_WHAT -> stopOnBackground()
			PROCESS_TAKEN_PICTURE_MESSAGE_WHAT -> processTakenPictureOnBackground(msg.obj as PhotoCaptureResult)
			PROCESS_GALLERY_IMAGE_MESSAGE_WHAT -> processGalleryImageOnBackground(msg.obj as Uri)
			else -> throw IllegalStateException("Unknown background handler what")
		}
		return true
	}

	private fun handleMessageOnMainThread(msg: Message): Boolean {
		when (msg.what) {
			IMAGE_CAPTURE_EVENT_MESSAGE_WHAT -> processCaptureEventOnMain(msg.obj as ImageCaptureEvent)
			ON_IMAGE_PROCESSED_MESSAGE_WHAT -> onImageProcessedOnMain(msg.obj as ImageProcessedEvent)
			else -> throw IllegalStateException("Unknown main handler what")
		}

		return true
	}

	/**
	 * The thread must already be started, because its looper is read here.
	 */
	fun initialize(handlerThread: HandlerThread) {
		mainHandler =
			Handler(Looper.getMainLooper(), Handler.Callback { this.handleMessageOnMainThread(it) })

		backgroundHandler =
			Handler(handlerThread.looper, Handler.Callback { this.handleMessageBackground(it) })
	}

	/**
	 * Only the references are cleared; messages already queued still run on their loopers.
	 */
	fun release() {
		backgroundHandler = null
		mainHandler = null
	}

	fun scheduleStartOnBackground(info: InfoForImageCapture) {
		// Message.obtain takes a pooled Message instead of allocating one each time.
		val msg = Message.obtain()
		msg.what = START_MESSAGE_WHAT
		msg.obj = info
		backgroundHandler?.sendMessage(msg)
	}

	fun scheduleStopOnBackground() {
		// The stop message carries no obj, and its callback never reads one.
		backgroundHandler?.sendEmptyMessage(STOP_MESSAGE_WHAT)
	}

	fun scheduleProcessCaptureEventOnMain(event: ImageCaptureEvent) {
		val msg = Message.obtain()
		msg.what = IMAGE_CAPTURE_EVENT_MESSAGE_WHAT
		msg.obj = event
		mainHandler?.sendMessage(msg)
	}

	fun scheduleProcessTakenPictureOnBackground(result: PhotoCaptureResult) {
		val msg = Message.obtain()
		msg.what = PROCESS_TAKEN_PICTURE_MESSAGE_WHAT
		msg.obj = result
		backgroundHandler?.sendMessage(msg)
	}

	fun scheduleProcessGalleryImageOnBackgroundOnBackground(uri: Uri) {
		val msg = Message.obtain()
		msg.what = PROCESS_GALLERY_IMAGE_MESSAGE_WHAT
		msg.obj = uri
		backgroundHandler?.sendMessage(msg)
	}

	fun scheduleOnImageProcessedOnMain(event: ImageProcessedEvent) {
		val msg = Message.obtain()
		msg.what = ON_IMAGE_PROCESSED_MESSAGE_WHAT
		msg.obj = event
		mainHandler?.sendMessage(msg)
	}

	class ImageProcessedEvent(val image: Bitmap, val documentBoundaryData: DocumentBoundaryData?)

	/**
	 * Codes 0, 1, 3 and 4 go to the background handler and codes 2 and 5 to the main handler, so
	 * each handler rejects the other's codes.
	 */
	companion object {
		private const val START_MESSAGE_WHAT = 0
		private const val STOP_MESSAGE_WHAT = 1
		private const val IMAGE_CAPTURE_EVENT_MESSAGE_WHAT = 2
		private const val PROCESS_TAKEN_PICTURE_MESSAGE_WHAT = 3
		private const val PROCESS_GALLERY_IMAGE_MESSAGE_WHAT = 4
		private const val ON_IMAGE_PROCESSED_MESSAGE_WHAT = 5
	}
}
