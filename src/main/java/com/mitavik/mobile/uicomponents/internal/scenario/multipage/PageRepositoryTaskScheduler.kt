/*
 * Runs page operations (save, crop, rotate, delete, load, clear, list setup and first-time
 * delivery to a listener) on a dedicated HandlerThread, and hands results back to the main looper.
 * Each schedule method wraps its payload in a Message whose what names the operation. The matching
 * handler callback casts obj back and calls the lambda passed to the constructor for that
 * operation. A background lambda can pass its result to the main thread through the
 * schedule…OnMain methods, so a request goes caller, background handler, background lambda, main
 * handler, main lambda. Call initialize before scheduling; before it or after release, messages
 * are silently dropped.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import java.lang.ref.WeakReference

/**
 * Handles all pages - related operations, such as save (and save processed) and rotate, and schedules on handler.
 */
internal class PageRepositoryTaskScheduler(
    private val savePageOnBackground: (PageRepositoryTaskScheduler.SavePageInfo) -> Unit,
    private val initializePagesListOnBackground: () -> Unit,
    private val clearPagesOnBackground: () -> Unit,
    private val rotatePageOnBackground: (String) -> Unit,
    private val deletePageOnBackground: (String) -> Unit,
    private val cropPageOnBackground: (PageRepositoryTaskScheduler.CropPageInfo) -> Unit,
    private val loadPagesOnBackground: (PageRepositoryTaskScheduler.LoadPageInfo) -> Unit,
    private val sendPagesFirstTimeToListenersOnBackground: (PageRepositoryTaskScheduler.SendPagesFirstTimeInfo) -> Unit,

    private val onImageSavedOnMain: (PageRepositoryTaskScheduler.PageSavedEvent) -> Unit,
    private val onPagesUpdatedOnMain: (List<Page>) -> Unit,
    private val onSavePageCroppedOnMain: (PageRepositoryTaskScheduler.SavePageCroppedEvent) -> Unit,
    private val onPageCroppedOnMain: (PageRepositoryTaskScheduler.PageCroppedEvent) -> Unit,
    private val onPagesLoadedOnMain: (PageRepositoryTaskScheduler.PageLoadedEvent) -> Unit,
    private val sendPagesFirstTimeToListenersOnMain: (SendPagesFirstTimeEvent) -> Unit
) {
    /**
     * Description of arguments of page processing request.
     */
    class SavePageInfo(
        val retakePageId: String?,
        val index: Int,
        val image: Bitmap,
        val boundary: List<ImmutablePoint>?,
        val documentSize: ImageCaptureScenario.DocumentSize,
        val saveCallback: WeakReference<PageRepository.SaveCallback>
    ) {
        /**
         * Only the id and index are printed, so logging an info never dumps the bitmap or the
         * boundary points.
         */
        override fun toString(): String {
            return "{retakePageId=$retakePageId, index=$index}"
        }
    }

    /**
     * Payload of a crop request; the weak callback reference does not keep the callback reachable
     * while the message waits in the queue.
     */
    class CropPageInfo(
        val pageId: String,
        val documentBoundaryData: DocumentBoundaryData,
        val callback: WeakReference<PageRepository.PageCroppedCallback>
    )

    /**
     * Event with result of page processing request.
     */
    class PageSavedEvent(
        val pageId: String,
        val pages: List<Page>,
        val saveCallback: WeakReference<PageRepository.SaveCallback>
    )

    /**
     * Main-thread result holding a cropped bitmap for a save callback.
     */
    class SavePageCroppedEvent(
        val croppedImage: Bitmap,
        val callback: WeakReference<PageRepository.SaveCallback>
    )

    /**
     * Main-thread result of a crop, carrying the updated page back to the weakly held callback.
     */
    class PageCroppedEvent(
        val page: Page,
        val callback: WeakReference<PageRepository.PageCroppedCallback>
    )

    /**
     * Payload of a load request; the weak reference lets the callback be collected before the load
     * finishes.
     */
    class LoadPageInfo(
        val pageId: String,
        val loadCallbackWeakReference: WeakReference<PageRepository.LoadPageCallback>
    )

    /**
     * page is nullable, and a null is forwarded unchanged to the main lambda.
     */
    class PageLoadedEvent(
        val page: Page?,
        val loadCallbackWeakReference: WeakReference<PageRepository.LoadPageCallback>
    )

    /**
     * Request to deliver the current pages to one listener, held weakly.
     */
    class SendPagesFirstTimeInfo(
        val listenerWeakRef: WeakReference<PageRepository.UpdateListener>
    )

    /**
     * Result of that request, pairing the page list with the same weak listener reference.
     */
    class SendPagesFirstTimeEvent(
        val pages: List<Page>,
        val listenerWeakRef: WeakReference<PageRepository.UpdateListener>
    )

    // Main thread
    @Volatile
    private var mainHandler: Handler? = null

    // Image processing thread
    private var backgroundHandler: Handler? = null
    /**
     * Kept so release can quit this thread's looper.
     */
    private var handlerThread: HandlerThread? = null

    /**
     * Handles internal message in background thread.
     */
    private fun handleMessageBackground(message: Message): Boolean {
        // Each obj cast must match the type that the paired schedule method put in; a mismatch
        // throws ClassCastException on the background thread.
        when (message.what) {
            SAVE_PAGE_MESSAGE_WHAT -> {
                savePageOnBackground(message.obj as SavePageInfo)
            }
            INITIALIZE_PAGES_LIST_MESSAGE_WHAT -> {
                initializePagesListOnBackground()
            }
            CLEAR_PAGES_MESSAGE_WHAT -> {
                clearPagesOnBackground()
            }
            // Delete and rotate both carry a bare page id String, so only what tells them apart.
            DELETE_PAGE_MESSAGE_WHAT -> {
                deletePageOnBackground(message.obj as String)
            }
            ROTATE_PAGE_MESSAGE_WHAT -> {
                rotatePageOnBackground(message.obj as String)
            }
            CROP_PAGE_MESSAGE_WHAT -> {
                cropPageOnBackground(message.obj as CropPageInfo)
            }
            LOAD_PAGE_MESSAGE_WHAT -> {
                loadPagesOnBackground(message.obj as LoadPageInfo)
            }
            SEND_PAGES_FIRST_TIME_TO_LISTENERS_MESSAGE_WHAT -> {
                sendPagesFirstTimeToListenersOnBackground(message.obj as SendPagesFirstTimeInfo)
            }
            else -> error("Unknown background handler what")
        }
        // Returning true marks the message handled, so Handler.handleMessage is not called as
        // well.
        return true
    }

    /**
     * Handles messages from background thread.
     */
    private fun handleMessageOnMainThread(message: Message): Boolean {
        // Runs on the main looper, so every lambda dispatched from here runs on the UI thread.
        when (message.what) {
            PAGE_SAVED_EVENT_MESSAGE_WHAT -> {
                onImageSavedOnMain(message.obj as PageSavedEvent)
            }
            PAGES_UPDATED_EVENT_MESSAGE_WHAT -> {
                // Unchecked cast: only List is checked at runtime, not that its elements are Page.
                onPagesUpdatedOnMain(message.obj as List<Page>)
            }
            SAVE_PAGE_CROPPED_EVENT_MESSAGE_WHAT -> {
                onSavePageCroppedOnMain(message.obj as SavePageCroppedEvent)
            }
            PAGE_CROPPED_EVENT_MESSAGE_WHAT -> {
                onPageCroppedOnMain(message.obj as PageCroppedEvent)
            }
            PAGES_LOADED_EVENT_MESSAGE_WHAT -> {
                onPagesLoadedOnMain(message.obj as PageLoadedEvent)
            }
            SEND_PAGES_FIRST_TIME_TO_LISTENERS_EVENT_MESSAGE_WHAT -> {
                sendPagesFirstTimeToListenersOnMain(message.obj as SendPagesFirstTimeEvent)
            }
            else -> error("Unknown main handler what")
        }
        return true
    }

    /**
     * The thread must be started first, because reading its looper waits until the thread has
     * prepared one.
     */
    fun initialize() {
        val handlerThread = HandlerThread("page storage thread")
        handlerThread.start()
        mainHandler = Handler(Looper.getMainLooper(), this::handleMessageOnMainThread)
        backgroundHandler = Handler(handlerThread.looper, this::handleMessageBackground)
        this.handlerThread = handlerThread
    }

    /**
     * The handlers are cleared first, so later schedule calls find null and drop their message.
     * mainHandler is volatile so this null is also seen by a schedule…OnMain call on another
     * thread. quitSafely still runs messages already queued on the background looper. Messages
     * already posted to the main looper keep their own target and are still delivered.
     */
    fun release() {
        backgroundHandler = null
        mainHandler = null
        handlerThread?.quitSafely()
        handlerThread = null
    }

    fun scheduleClearPagesOnBackground() {
        // obtain reuses a pooled Message; when the handler is null it is never sent and is simply
        // discarded.
        val message = Message.obtain()
        message.what = CLEAR_PAGES_MESSAGE_WHAT
        backgroundHandler?.sendMessage(message)
    }

    /**
     * The info object itself goes into obj, so the background lambda gets the same instance,
     * including its weak callback.
     */
    fun scheduleCropPageOnBackground(info: CropPageInfo) {
        val message = Message.obtain()
        message.what = CROP_PAGE_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleDeletePageOnBackground(pageId: String) {
        val message = Message.obtain()
        message.what = DELETE_PAGE_MESSAGE_WHAT
        message.obj = pageId
        backgroundHandler?.sendMessage(message)
    }

    /**
     * Messages on one looper run in posting order, so a list setup posted before other requests
     * runs ahead of them.
     */
    fun scheduleInitializePageListOnBackground() {
        val message = Message.obtain()
        message.what = INITIALIZE_PAGES_LIST_MESSAGE_WHAT
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleLoadPageOnBackground(info: LoadPageInfo) {
        val message = Message.obtain()
        message.what = LOAD_PAGE_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    /**
     * Main-thread posts use the volatile mainHandler and become no-ops after release.
     */
    fun schedulePageCroppedOnMain(event: PageCroppedEvent) {
        val message = Message.obtain()
        message.what = PAGE_CROPPED_EVENT_MESSAGE_WHAT
        message.obj = event
        mainHandler?.sendMessage(message)
    }

    fun schedulePageSavedEventOnMain(pageSavedEvent: PageSavedEvent) {
        val message = Message.obtain()
        message.what = PAGE_SAVED_EVENT_MESSAGE_WHAT
        message.obj = pageSavedEvent
        mainHandler?.sendMessage(message)
    }

    fun schedulePagesLoadedOnMain(event: PageLoadedEvent) {
        val message = Message.obtain()
        message.what = PAGES_LOADED_EVENT_MESSAGE_WHAT
        message.obj = event
        mainHandler?.sendMessage(message)
    }

    /**
     * The list instance is passed through obj as-is, so the main lambda sees that same object.
     */
    fun schedulePagesUpdatedOnMain(pages: List<Page>) {
        val message = Message.obtain()
        message.what = PAGES_UPDATED_EVENT_MESSAGE_WHAT
        message.obj = pages
        mainHandler?.sendMessage(message)
    }

    /**
     * Only the page id is sent; the rotation itself is done by rotatePageOnBackground.
     */
    fun scheduleRotatePageClockwiseOnBackground(pageId: String) {
        val message = Message.obtain()
        message.what = ROTATE_PAGE_MESSAGE_WHAT
        message.obj = pageId
        backgroundHandler?.sendMessage(message)
    }

    /**
     * Save work is serialized with every other background request on the single page storage
     * thread.
     */
    fun scheduleSaveOnBackground(info: SavePageInfo) {
        val message = Message.obtain()
        message.what = SAVE_PAGE_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleSavePageCroppedEventOnMain(savePageCroppedEvent: SavePageCroppedEvent) {
        val message = Message.obtain()
        message.what = SAVE_PAGE_CROPPED_EVENT_MESSAGE_WHAT
        message.obj = savePageCroppedEvent
        mainHandler?.sendMessage(message)
    }

    /**
     * Lets the background thread read the pages before the result is returned through
     * scheduleSendPagesFirstTimeToListenersOnMain.
     */
    fun scheduleSendPagesFirstTimeToListenersOnBackground(info: SendPagesFirstTimeInfo) {
        val message = Message.obtain()
        message.what = SEND_PAGES_FIRST_TIME_TO_LISTENERS_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleSendPagesFirstTimeToListenersOnMain(event: SendPagesFirstTimeEvent) {
        val message = Message.obtain()
        message.what = SEND_PAGES_FIRST_TIME_TO_LISTENERS_EVENT_MESSAGE_WHAT
        message.obj = event
        mainHandler?.sendMessage(message)
    }

    companion object {
        /**
         * Counter read only while the companion initializes its constants in declaration order.
         */
        private var whatIndex = 0

        /**
         * Pre-increment, so the first what is 1 rather than 0.
         */
        private fun getNextWhatIndex() = ++whatIndex

        /**
         * Values follow declaration order: SAVE_PAGE is 1, PAGE_SAVED_EVENT is 2, and CROP_PAGE is
         * 9. Reordering these lines changes the numbers but keeps them unique, since they are
         * compared only inside this class.
         */
        private val SAVE_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val PAGE_SAVED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val INITIALIZE_PAGES_LIST_MESSAGE_WHAT = getNextWhatIndex()
        private val PAGES_UPDATED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val CLEAR_PAGES_MESSAGE_WHAT = getNextWhatIndex()
        private val DELETE_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val ROTATE_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val SAVE_PAGE_CROPPED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val CROP_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val PAGE_CROPPED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val LOAD_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val PAGES_LOADED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val SEND_PAGES_FIRST_TIME_TO_LISTENERS_MESSAGE_WHAT =
            getNextWhatIndex()
        /**
         * The last one drawn, so it is 14, and all fourteen whats are distinct across both
         * handlers.
         */
        private val SEND_PAGES_FIRST_TIME_TO_LISTENERS_EVENT_MESSAGE_WHAT =
            getNextWhatIndex()
    }
}
