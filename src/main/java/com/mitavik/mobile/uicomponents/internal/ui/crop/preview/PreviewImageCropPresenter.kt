/*
 * Runs a crop-preview screen: it shows a captured bitmap with an editable document boundary,
 * tracks the shown boundary against the original and the full-image one, and saves the page
 * through a page repository. Dependencies come from a service-locator listener registered in
 * onStart and released in onStop, so the repository, navigator and saved-page logic are null
 * outside that window. Boundaries and the preview state live in storage, so a new presenter can
 * pick up where the last one stopped. A save moves the state to SAVING, and a later repository
 * callback closes the view, may open the page viewer and sets SAVED.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import android.graphics.Bitmap
import android.graphics.Point
import android.view.WindowInsets

import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.toFullDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureModeHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.OnPageSavedLogic
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.ui.immutableSize
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerFragment
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import com.mitavik.mobile.uicomponents.internal.utils.toImmutablePoint

import java.lang.ref.WeakReference

internal class PreviewImageCropPresenter(
    private val view: PreviewImageCropView,
    private val storage: PreviewCropStorage
) : LifecycleServiceLocator.Listener, PageRepository.SaveCallback, PageRepository.UpdateListener {
    /**
     * Four corners spanning the whole image; it is the fallback original boundary and the target
     * of full crop.
     */
    private val fullBoundary: List<ImmutablePoint> = storage.image.immutableSize.toFullDocumentBoundary()
    private val size: ImmutableSize = storage.image.immutableSize

    private var pageRepository: PageRepository? = null
    private var onPageSavedLogic: OnPageSavedLogic? = null
    private var screenNavigator: ScreenNavigator? = null

    private fun applyUISettings(settings: UISettings) {
        applyWindowInsets(settings.windowInsets)
        view.applyStringsFromXmlSettings(settings.xmlUISettings)
    }

    private fun applyWindowInsets(insets: WindowInsets?) {
        insets?.let(view::applyWindowInsets)
    }

    private fun handlePageSaved(pageId: String?, pageCount: Int) {
        // Both onPageSaved and onPagesUpdated lead here, so only the first call made while SAVING
        // acts and later ones return early.
        if (storage.state !== PreviewState.SAVING) {
            return
        }
        val onPageSavedLogic = onPageSavedLogic ?: return
        val screenNavigator = screenNavigator ?: return
        // Committing a transaction after state is saved would throw, so this returns and leaves
        // the state at SAVING, which lets the next onDependenciesAvailable subscribe again.
        if (screenNavigator.fragmentManager.isStateSaved) {
            return
        }
        view.close()
        // Set before the check so the viewer logic knows which page to start on.
        onPageSavedLogic.startViewerPageId = pageId
        if (onPageSavedLogic.shouldShowPageViewerAfterSave(pageCount)) {
            openPageViewer(screenNavigator, pageId)
        }
        storage.state = PreviewState.SAVED
    }

    private fun openPageViewer(navigator: ScreenNavigator, pageId: String?) {
        val fragment = PageViewerFragment.newInstance(pageId)
        navigator.fragmentManager.beginTransaction()
            .replace(navigator.containerId, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun save(boundary: List<ImmutablePoint>) {
        // A WeakReference keeps the repository from holding the presenter alive while the save
        // runs.
        pageRepository?.save(storage.capturePageInfo, storage.image, boundary, WeakReference(this))
        view.showProgress(true)
        storage.state = PreviewState.SAVING
    }

    private fun showBoundary(boundary: List<ImmutablePoint>) {
        storage.shownBoundary = boundary
        view.showBoundary(DocumentBoundaryData(boundary, size))
        updateCropButtonsEnable()
    }

    private fun showBoundaryForFirstTime() {
        // Takes the restored shown boundary first, then the original; only when both are null does
        // the full boundary become the original.
        val boundary = storage.shownBoundary ?: storage.originalBoundary ?: fullBoundary.also {
            storage.originalBoundary = it
        }
        showBoundary(boundary)
    }

    private fun updateCropButtonsEnable() {
        // With shown, original and full all equal, both flags are false; dragging one corner makes
        // both true.
        val isOriginalChanged = storage.shownBoundary != storage.originalBoundary
        val isBoundaryChanged = storage.shownBoundary != fullBoundary
        view.setCropButtonsEnabled(isBoundaryChanged, isOriginalChanged)
    }

    fun onAcceptClick(documentBoundary: List<Point>?) {
        // With no boundary the screen closes without saving.
        if (documentBoundary == null) {
            view.close()
        } else {
            val boundary = documentBoundary.map { it.toImmutablePoint() }
            save(boundary)
        }
    }

    fun onAutoCropClick() {
        storage.originalBoundary?.let(::showBoundary)
    }

    fun onBoundaryChange(boundary: List<Point>) {
        // Only storage is updated here, because the view already shows the dragged boundary.
        storage.shownBoundary = boundary.map { it.toImmutablePoint() }
        updateCropButtonsEnable()
    }

    fun onCancelClick() {
        view.close()
    }

    override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
        pageRepository = dependencyInstances.getInstance(PageRepository::class.java)
        onPageSavedLogic = OnPageSavedLogic(dependencyInstances.getInstance(CaptureModeHolder::class.java))
        screenNavigator = dependencyInstances.getInstance(ScreenNavigator::class.java)

        applyUISettings(dependencyInstances.getInstance(UISettings::class.java))

        // A save started by an earlier presenter finishes through onPagesUpdated, so listening
        // resumes only in this state.
        if (storage.state === PreviewState.SAVING) {
            pageRepository?.addListener(this)
        }
    }

    override fun onDependenciesMustBeReleased() {
        pageRepository?.removeListener(this)
        pageRepository = null
        onPageSavedLogic = null
        screenNavigator = null
    }

    fun onFullCropClick() {
        showBoundary(fullBoundary)
    }

    override fun onImageCropped(image: Bitmap) {
    }

    override fun onPageSaved(pageId: String, pages: List<Page>) {
        handlePageSaved(pageId, pages.size)
    }

    override fun onPagesUpdated(pages: List<Page>) {
        // Stops listening first so that later updates do not reach handlePageSaved; the page id is
        // null because this callback carries none.
        pageRepository?.removeListener(this)
        handlePageSaved(null, pages.size)
    }

    fun onStart() {
        serviceLocator.registerListener(this, setOf(
            PageRepository::class.java,
            CaptureModeHolder::class.java,
            ScreenNavigator::class.java,
            UISettings::class.java
        ))
        // The image is shown before the boundary, which takes its coordinates from the image size.
        view.showImage(storage.image)
        showBoundaryForFirstTime()
    }

    fun onStop() {
        serviceLocator.unregisterListener(this)
    }
}
