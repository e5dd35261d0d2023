package com.mitavik.mobile.uicomponents.scenario

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.scenario.common.toDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureModeHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.DefaultPageStorage
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.MultiPageImageCaptureTipSettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.MultiPageViewPresenter
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.OnPageSavedLogic
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageSettingsHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.SessionLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.TypedPageStorage
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.createCapturePageInfo
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.isCaptureLimitReached
import com.mitavik.mobile.uicomponents.internal.ui.crop.preview.PreviewImageCropFragment
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerActions
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerFragment
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.utils.KotlinDependencyAssert
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.lang.ref.WeakReference

/**
 * Scenario of capturing multiple pages.
 *
 * To create this scenario instance you should use [MultiPageImageCaptureScenario.Builder].
 */
class MultiPageImageCaptureScenario private constructor(
    engine: Engine,
    requiredPageCount: Int,
    uiSettings: UISettings?,
    captureSettings: CaptureSettings?,
    pageStorage: PageStorage,
    startAsEditorPageId: String?,
    /** @see [setShowPreviewEnabled] */
    isShowPreviewEnabled: Boolean
) : BaseCaptureScenario() {
    companion object {
        private const val SCENARIO_SCOPE = "multi page scope"
        private const val LOG_TAG = "MultiPageImageCaptureScenario"

        /**
         * The Kotlin runtime check runs once, when the companion object is first loaded.
         */
        init {
            KotlinDependencyAssert.assertKotlinDependency()
        }
    }

    /**
     * The nested scenario starts out with cropping off, stopped, and with manual capture off. It
     * only runs between startImageCapture and stopImageCapture.
     */
    private val imageCaptureScenario = ImageCaptureScenario(engine).apply {
        setCropEnabled(false)
        stop()
        setManualCaptureEnabled(false)
    }
    private var capturePageInfo = CapturePageInfo(null, 0)
    private val imageEditor = ImageEditor(engine)
    private val typedPageStorage = TypedPageStorage(pageStorage, imageEditor)
    private val imageLoader = ImageLoader(typedPageStorage)

    /**
     * Starting in CAPTURE_REQUESTED means capture begins by itself once the first page list
     * arrives in onReadyToStart, unless stop() moves the state to NONE before that.
     */
    private var state: State = State.CAPTURE_REQUESTED
    private var isAutoCaptureEnabled = true

    private fun applyAutoCaptureEnabled() {
        if (isAutoCaptureEnabled) {
            imageCaptureScenario.start()
        } else {
            imageCaptureScenario.stop()
            viewPresenter.onManualCaptureEnabled(pageSettingsHolder.uiSettings, capturePageInfo.captureIndex)
        }
    }

    private val pagesListener = object : PageRepository.UpdateListener {
        override fun onPagesUpdated(pages: List<Page>) = this@MultiPageImageCaptureScenario.onPagesUpdated(pages)
    }
    private var isPageViewerOnStartHandled = false
    private val screenVisibilityListener = object : ScreenNavigator.ContainerVisibilityListener {
        override fun onContainerOverlapped() = this@MultiPageImageCaptureScenario.onCameraScreenOverlapped()
        override fun onContainerVisible() = this@MultiPageImageCaptureScenario.onCameraScreenVisible()
    }
    private val pageViewerActions = PageViewerActions(::onScenarioUserClose, ::onScenarioUserDone)
    private val pageSavedCallback = object : PageRepository.SaveCallback {
        override fun onImageCropped(image: Bitmap) = this@MultiPageImageCaptureScenario.onImageCroppedBeforeSaved(image)
        override fun onPageSaved(pageId: String, pages: List<Page>) = this@MultiPageImageCaptureScenario.onPageSaved(pageId, pages)
    }
    private var scenarioCallback: Callback? = null
    private val imageCaptureScenarioCallback = object : ImageCaptureScenario.Callback {
        override fun onError(exception: Exception) {
            // Errors from the nested scenario are forwarded together with a fresh Result over the
            // current storage.
            scenarioCallback?.onError(exception, result)
        }

        override fun onImageCaptured(result: ImageCaptureScenario.Result) = this@MultiPageImageCaptureScenario.onImageCaptured(result)
    }

    private val captureModeHolder = CaptureModeHolder(createInitCaptureMode(requiredPageCount, uiSettings), startAsEditorPageId)
    private val pageRepository = PageRepository(typedPageStorage, imageLoader, imageEditor, captureModeHolder.mode.ordered)
    private val onPageSavedLogic = OnPageSavedLogic(captureModeHolder)
    private val pageSettingsHolder = PageSettingsHolder(uiSettings, captureSettings)
    /**
     * The presenter receives the initial auto-capture flag, which is true, and reports later
     * changes through setAutoCaptureEnabled.
     */
    private val viewPresenter =
        MultiPageViewPresenter(captureModeHolder, { openPageViewer(captureModeHolder.startAsEditorPageId) }, ::closeView, isAutoCaptureEnabled, ::setAutoCaptureEnabled)

    private var unused = false

    /** Whether the captured image is shown in the crop preview before it is saved. */
    private var isShowPreviewEnabled = isShowPreviewEnabled

    /**
     * Specifies whether the image will be shown in preview after capture or not.
     */
    @UiThread
    fun setShowPreviewEnabled(isShowPreviewEnabled: Boolean) {
        this.isShowPreviewEnabled = isShowPreviewEnabled
    }

    /**
     * Starts image capturing.
     */
    @UiThread
    fun start() {
        // start() before the pages are loaded only records the request. It takes effect only from
        // READY_TO_START.
        state = when (state) {
            State.NONE -> State.CAPTURE_REQUESTED
            State.READY_TO_START -> {
                startImageCapture()
                State.IN_PROGRESS
            }
            State.IN_PROGRESS,
            State.CAPTURE_REQUESTED -> state
        }
    }

    /**
     * Stops image capturing.
     */
    @UiThread
    fun stop() {
        // stop() before the pages are loaded cancels the pending request, so onReadyToStart will
        // not begin capture.
        state = when (state) {
            State.IN_PROGRESS -> {
                stopImageCapture()
                State.READY_TO_START
            }
            State.CAPTURE_REQUESTED -> {
                State.NONE
            }
            State.READY_TO_START,
            State.NONE -> state
        }
    }

    /**
     * Cancels capturing and notifies [Callback.onClose] if capture was requested or in progress.
     */
    @UiThread
    fun closeView() {
        // Callback.onClose is sent only from IN_PROGRESS or CAPTURE_REQUESTED, through
        // cancelImageCapture. The other states are left as they are.
        state = when (state) {
            State.IN_PROGRESS -> {
                cancelImageCapture()
                State.READY_TO_START
            }
            State.CAPTURE_REQUESTED -> {
                cancelImageCapture()
                State.NONE
            }
            State.READY_TO_START,
            State.NONE -> state
        }
    }

    /** Enabled/disable auto capture in case of the flag is true/false */
    @UiThread
    fun setAutoCaptureEnabled(isEnabled: Boolean) {
        isAutoCaptureEnabled = isEnabled
        // Outside IN_PROGRESS only the flag is stored. startImageCapture reads it when capture
        // next begins.
        if (state == State.IN_PROGRESS) {
            applyAutoCaptureEnabled()
        }
    }

    /**
     * Receives result after capture complete.
     *
     * Please, use [Result] object on Worker thread, to avoid blocking UI thread.
     *
     * This model has methods for interaction with captured images.
     */
    @get:UiThread
    val result: Result
        get() = Result(
            typedPageStorage,
            WeakReference(this),
            captureModeHolder.mode.ordered
        )

    /** Set callback to receive info about scenario states and events */
    @UiThread
    fun setCallback(callback: Callback?) {
        scenarioCallback = callback
    }

    override fun onCameraReady() {
        viewPresenter.initialize(getDependencies())
        openScope()
        getDependencies().screenNavigator.setListener(screenVisibilityListener)
    }

    override fun onCameraStop() {
        getDependencies().screenNavigator.setListener(null)
        closeScope()
        viewPresenter.release()
    }

    /** Set dependencies to a scenario and to the nested image capture scenario. */
    override fun setCameraReady(dependencies: BaseCaptureScenario.Dependencies) {
        // The nested scenario gets its dependencies before this one, and loses them after it, so
        // it has them whenever this scenario does.
        imageCaptureScenario.setCameraReady(dependencies)
        super.setCameraReady(dependencies)
    }

    /** Set dependencies to null, also for the nested image capture scenario. */
    override fun setCameraStop() {
        super.setCameraStop()
        imageCaptureScenario.setCameraStop()
    }

    private fun cancelImageCapture() {
        stopImageCapture()
        scenarioCallback?.onClose(result)
    }

    /**
     * An overlap during capture goes back to CAPTURE_REQUESTED, so capture restarts through
     * onReadyToStart on the next page update. A READY_TO_START state that was never started drops
     * to NONE.
     */
    private fun changeStateOnCameraOverlapped() {
        state = when (state) {
            State.IN_PROGRESS -> {
                stopImageCapture()
                State.CAPTURE_REQUESTED
            }
            State.CAPTURE_REQUESTED -> state
            State.READY_TO_START,
            State.NONE -> State.NONE
        }
    }

    /**
     * This reverses openScope. The repository is released and stops notifying before the scope it
     * is registered in is closed.
     */
    private fun closeScope() {
        pageRepository.release()
        pageRepository.removeListener(pagesListener)
        imageLoader.release()
        serviceLocator.closeScope(SCENARIO_SCOPE)
    }

    private fun configureImageCaptureScenario() {
        val pageIndex = capturePageInfo.captureIndex
        val captureSettings = pageSettingsHolder.captureSettings
        captureSettings?.onConfigureImageCaptureSettings(imageCaptureScenario, pageIndex)
        // The document size is read after the CaptureSettings callback, so the page info records
        // the size configured for this page.
        capturePageInfo.documentSize = imageCaptureScenario.documentSize
        val uiSettings = pageSettingsHolder.uiSettings
        if (uiSettings != null) {
            imageCaptureScenario.tipSettings =
                MultiPageImageCaptureTipSettings(pageIndex, uiSettings, getDependencies().uiSettings.xmlUISettings)
        } else {
            imageCaptureScenario.tipSettings = null
        }
    }

    /**
     * A requiredPageCount of 0 means no limit, and any other value is a fixed limit (for example 3
     * gives Fixed(3)). The last flag is true only with UI settings and a fixed limit.
     */
    private fun createInitCaptureMode(requiredPageCount: Int, uiSettings: UISettings?) = CaptureMode(
        if (requiredPageCount == 0) CaptureLimit.NoLimit else CaptureLimit.Fixed(requiredPageCount),
        SessionLimit.Free,
        uiSettings != null && requiredPageCount != 0
    )

    private fun onCameraScreenOverlapped() {
        changeStateOnCameraOverlapped()
        // The camera is paused and page updates are ignored while another screen covers the
        // camera. onCameraScreenVisible undoes both in reverse order.
        pageRepository.removeListener(pagesListener)
        getDependencies().camera.pause()
        viewPresenter.onScreenOverlapped()
    }

    private fun onCameraScreenVisible() {
        viewPresenter.onScreenVisible()
        getDependencies().camera.resume()
        pageRepository.addListener(pagesListener)
    }

    fun onImageCaptured(result: ImageCaptureScenario.Result) {
        // A capture result that arrives after stop, overlap or close is dropped.
        if (state != State.IN_PROGRESS) return

        if (isShowPreviewEnabled) {
            openCropPreviewScreen(result)
        } else {
            savePage(result)
        }
    }

    private fun onImageCroppedBeforeSaved(croppedImage: Bitmap) {
        viewPresenter.showPreviewAnimation(croppedImage)
    }

    private fun onPageSaved(pageId: String, pages: List<Page>) {
        viewPresenter.showProgressView(false)
        val pagesCount = pages.size
        viewPresenter.updatePageViewerState(pagesCount)
        // The page that was just saved becomes the page the viewer or editor opens at.
        captureModeHolder.startAsEditorPageId = pageId
        if (onPageSavedLogic.shouldShowPageViewerAfterSave(pagesCount)) {
            openPageViewer(pageId)
        } else {
            // The page info is recomputed from the updated list before capture restarts, so the
            // capture index advances past the new page.
            capturePageInfo = createCapturePageInfo(captureModeHolder.mode, pages)
            startImageCapture()
        }
    }

    private fun onPagesUpdated(pages: List<Page>) {
        // The listener is one-shot. It is removed on the first update and added again only when
        // the camera screen becomes visible.
        pageRepository.removeListener(pagesListener)

        // The start-of-screen decision (page viewer or editor page) is made once per scenario
        // instance, not each time the screen becomes visible.
        if (!isPageViewerOnStartHandled) {
            isPageViewerOnStartHandled = true
            val startAsEditorPageId = captureModeHolder.startAsEditorPageId

            // The page viewer opens instead of the camera only when the session limit is Free and
            // the stored pages already reach the capture limit.
            if (shouldShowPageViewerOnScreenStart(pages.size)) {
                openPageViewer(null)
                return
            }

            // A known id opens the editor at that page and returns without moving to a ready state.
            // An unknown id is cleared, and capture starts below as without one.
            if (startAsEditorPageId != null) {
                if (pages.any { it.pageId == startAsEditorPageId }) {
                    openPageViewer(startAsEditorPageId)
                    return
                } else {
                    Logger.publicInfo(LOG_TAG, "Wrong start as editor page id $startAsEditorPageId")
                    captureModeHolder.startAsEditorPageId = null
                }
            }
        }

        // The page info is rebuilt from the current pages, so the next capture gets the index that
        // follows the stored pages.
        capturePageInfo = createCapturePageInfo(captureModeHolder.mode, pages)
        onReadyToStart()
        viewPresenter.updatePageViewerState(pages.size)
    }

    /**
     * NONE means stop() was called before the pages loaded, so the scenario only becomes ready.
     * CAPTURE_REQUESTED starts capture at once.
     */
    private fun onReadyToStart() {
        state = when (state) {
            State.NONE -> State.READY_TO_START
            State.CAPTURE_REQUESTED -> {
                startImageCapture()
                State.IN_PROGRESS
            }
            State.READY_TO_START,
            State.IN_PROGRESS -> {
                Logger.w(LOG_TAG, "onReadyToStart call when state is $state")
                state
            }
        }
    }

    private fun onScenarioUserClose() {
        closeView()
    }

    private fun onScenarioUserDone() {
        stop()
        // The session limit is set back to Free, so the next session decides again whether to open
        // the page viewer on start.
        resetMode()
        scenarioCallback?.onFinished(result)
    }

    private fun openCropPreviewScreen(result: ImageCaptureScenario.Result) {
        val screenNavigator = getDependencies().screenNavigator
        val documentBoundary = result.documentBoundary?.toDocumentBoundary()
        val fragment = PreviewImageCropFragment.newInstanceForImage(result.bitmap, documentBoundary, capturePageInfo)
        // The preview is added on top and put on the back stack, so the camera container stays
        // underneath and back returns to it.
        screenNavigator.fragmentManager.beginTransaction()
            .add(screenNavigator.containerId, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun openPageViewer(startPageId: String?) {
        val screenNavigator = getDependencies().screenNavigator
        val fragment = PageViewerFragment.newInstance(startPageId)
        // The page viewer replaces the container content. It is still put on the back stack, so
        // back returns to the camera.
        screenNavigator.fragmentManager.beginTransaction()
            .replace(screenNavigator.containerId, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Each component is initialized before it is registered in the scope, so scope lookups never
     * return an uninitialized instance.
     */
    private fun openScope() {
        serviceLocator.openScope(SCENARIO_SCOPE)
        imageLoader.initialize()
        serviceLocator.addDependency(ImageLoader::class.java, imageLoader, SCENARIO_SCOPE)
        pageRepository.initialize()
        serviceLocator.addDependency(PageRepository::class.java, pageRepository, SCENARIO_SCOPE)
        serviceLocator.addDependency(CaptureModeHolder::class.java, captureModeHolder, SCENARIO_SCOPE)
        serviceLocator.addDependency(PageViewerActions::class.java, pageViewerActions, SCENARIO_SCOPE)
        serviceLocator.addDependency(PageSettingsHolder::class.java, pageSettingsHolder, SCENARIO_SCOPE)
    }

    private fun resetMode() {
        captureModeHolder.mode = captureModeHolder.mode.copy(
            sessionLimit = SessionLimit.Free
        )
    }

    private fun savePage(result: ImageCaptureScenario.Result) {
        // Capture is stopped while the page is saved, so no second capture arrives. onPageSaved
        // restarts capture or opens the page viewer.
        stopImageCapture()
        viewPresenter.showProgressView(true)
        // The repository holds the callback only weakly. The field pageSavedCallback keeps it
        // alive for as long as this scenario exists.
        pageRepository.save(
            capturePageInfo,
            result.bitmap,
            result.documentBoundary?.toDocumentBoundary(),
            WeakReference(pageSavedCallback)
        )
    }

    private fun shouldShowPageViewerOnScreenStart(pageCount: Int): Boolean {
        val ignorePageViewer = captureModeHolder.mode.sessionLimit == SessionLimit.Free
        val captureLimit = captureModeHolder.mode.captureLimit
        return ignorePageViewer && isCaptureLimitReached(captureLimit, pageCount)
    }

    private fun startImageCapture() {
        // Per-page settings are applied before the callback is attached and capture starts, so
        // each capture uses the settings for the current page index.
        configureImageCaptureScenario()
        imageCaptureScenario.setCallback(imageCaptureScenarioCallback)
        applyAutoCaptureEnabled()
        imageCaptureScenario.setManualCaptureEnabled(true)
    }

    private fun stopImageCapture() {
        // The callback is cleared before stopping, so a capture that finishes during teardown is
        // not delivered here.
        imageCaptureScenario.setCallback(null)
        imageCaptureScenario.stop()
        imageCaptureScenario.setManualCaptureEnabled(false)
    }

    /** Resource types which are used in [UISettings.getString]. */
    enum class ResourceType {
        /**
         * String type which is used for tip that shown to look for a page on camera.
         */
        LOOKING_FOR_PAGE_TIP,

        /**
         * String type which is used for a tip that shown to make manual capture.
         */
        MANUAL_CAPTURE_TIP,

        /**
         * String type which is used for the page title.
         */
        PAGE_TITLE,

        /**
         * String type which is used for a hint on add page panel.
         **/
        ADD_PAGE_TIP
    }

    private enum class State {
        /** Without dependencies or stopped before ready to start */
        NONE,

        /** Without dependencies or not stopped before ready to start */
        CAPTURE_REQUESTED,

        /** Ready to start capture */
        READY_TO_START,

        /** Capture is in progress */
        IN_PROGRESS
    }

    interface Callback {
        @UiThread
        fun onClose(result: Result)

        @UiThread
        fun onError(exception: Exception, result: Result)

        @UiThread
        fun onFinished(result: Result)
    }

    interface CaptureSettings {
        /**
         * Applies page-specific settings to [settings]. Called before the capture of each page starts.
         */
        @UiThread
        fun onConfigureImageCaptureSettings(settings: ImageCaptureSettings, pageIndex: Int)
    }

    interface PageStorage {
        /** Return list of stored pages. */
        @WorkerThread
        fun getPages(): List<String>

        /**
         * Store data associated with [pageId] under [key].
         */
        @WorkerThread
        fun store(pageId: String, key: String, data: ByteArray?)

        /**
         * Return previously saved data associated with [pageId] under [key].
         */
        @WorkerThread
        fun load(pageId: String, key: String): ByteArray?

        /** Create new page and return its unique page id */
        @WorkerThread
        fun create(): String

        /** Delete page from storage */
        @WorkerThread
        fun delete(pageId: String)

        /** Delete all pages from storage */
        @WorkerThread
        fun clear()
    }

    /** Represent result of page capture, allows delete and load pages on back thread. */
    class Result internal constructor(
        private val pageStorage: TypedPageStorage,
        private val scenarioRef: WeakReference<MultiPageImageCaptureScenario>,
        private val orderedByIndex: Boolean
    ) {
        /** List of stored pages ordered by page index or by save order */
        @WorkerThread
        fun getPages(): List<String> {
            val capturedPages = pageStorage.list()

            // Pages are sorted by stored page index when the mode is ordered, and by save order
            // otherwise. For example, ids saved as A, B, C with indices 2, 0, 1 come out as B, C,
            // A in ordered mode.
            return capturedPages.asSequence()
                .map { pageId ->
                    pageId to if (orderedByIndex) pageStorage.loadIndex(pageId) else pageStorage.loadOrder(pageId)
                }
                .sortedBy { (_, order) ->
                    order
                }
                .map { (pageId, _) ->
                    pageId
                }
                .toList()
        }

        /** Delete all pages */
        @WorkerThread
        fun clear() {
            pageStorage.clear()
            // Storage is cleared even if the scenario has been collected. The in-memory repository
            // is updated only while the scenario is still alive.
            val scenario = scenarioRef.get() ?: return
            scenario.pageRepository.resetOnBackground()
        }

        /** Delete page by [pageId] */
        @WorkerThread
        fun delete(pageId: String) {
            // The page is removed from storage first. The repository is told only if the scenario
            // still exists.
            pageStorage.delete(pageId)
            val scenario = scenarioRef.get() ?: return
            scenario.pageRepository.deletePageOnBackground(pageId)
        }

        /** Load boundary corner coordinates of the [Page]. */
        @WorkerThread
        fun loadBoundary(pageId: String): Array<Point>? =
            pageStorage.loadBoundary(pageId)?.toPointArray()

        /** Load size of the [Page]. */
        @WorkerThread
        fun loadDocumentSize(pageId: String): ImageCaptureScenario.DocumentSize =
            pageStorage.loadDocumentSize(pageId)

        /** Load modified image of [Page] */
        @WorkerThread
        fun loadImage(pageId: String): Bitmap? = pageStorage.loadImage(pageId)

        /** Load original not adjusted image of [Page] */
        @WorkerThread
        fun loadOriginalImage(pageId: String): Bitmap? = pageStorage.loadRotatedOriginalImage(pageId)
    }

    /** Interface for defining of capture-specific UI settings, additionally to the tip texts. */
    interface UISettings {
        /** Get string content for the specified [type] and [pageIndex]. */
        @UiThread
        fun getString(type: ResourceType, pageIndex: Int): String?
    }

    /** Builder used for [MultiPageImageCaptureScenario] creation */
    class Builder @UiThread constructor(
        private val engine: Engine,
        private var pageStorage: PageStorage
    ) {

        private var requiredPageCount = 0
        private var captureSettings: CaptureSettings? = null
        private var isShowPreviewEnabled = false
        private var startAsEditorPageId: String? = null
        private var uiSettings: UISettings? = null

        /** Pass context to create default [PageStorage]  */
        @UiThread
        constructor(engine: Engine, context: Context) : this(engine, DefaultPageStorage(context))

        /** Pass path to directory for page storage */
        @UiThread
        constructor(engine: Engine, path: String) : this(engine, DefaultPageStorage(path))

        @UiThread
        fun build(): MultiPageImageCaptureScenario {
            return MultiPageImageCaptureScenario(
                engine,
                requiredPageCount,
                uiSettings,
                captureSettings,
                pageStorage,
                startAsEditorPageId,
                isShowPreviewEnabled
            )
        }

        /**
         * Sets the [CaptureSettings] for further configuration of the [ImageCaptureScenario] for each page specifically.
         *
         * [CaptureSettings.onConfigureImageCaptureSettings] is called on every capture.
         */
        @UiThread
        fun setCaptureSettings(captureSettings: CaptureSettings?): Builder {
            this.captureSettings = captureSettings
            return this
        }

        /**
         * Set required page count, 0 means no limit
         * @see [CaptureLimit]
         */
        @UiThread
        fun setRequiredPageCount(requiredPageCount: Int): Builder {
            // Negative counts are rejected. 0 is allowed and means no limit.
            if (requiredPageCount < 0) throw IllegalArgumentException("Page limit can't be negative")
            this.requiredPageCount = requiredPageCount
            return this
        }

        /**
         * Specifies whether the image will be shown in preview after capture or not.
         * Disabled by default.
         * @see [onImageCaptured]
         */
        @UiThread
        fun setShowPreviewEnabled(isShowPreviewEnabled: Boolean): Builder {
            this.isShowPreviewEnabled = isShowPreviewEnabled
            return this
        }

        /**
         * @param startAsEditorPageId sets whether the image capturing will start
         * with editor screen (if the page exists),
         * or image capturing screen otherwise
         */
        @UiThread
        fun setStartAsEditorAtPage(startAsEditorPageId: String?): Builder {
            this.startAsEditorPageId = startAsEditorPageId
            return this
        }

        /**
         * Sets the [UISettings] for further configuration of tip texts.
         */
        @UiThread
        fun setUISettings(uiSettings: UISettings?): Builder {
            this.uiSettings = uiSettings
            return this
        }
    }
}
