/*
 * Drives a page crop screen: it loads a stored page and its original image, shows an editable
 * document boundary, and saves the edited boundary back to the page. Work starts in onStart, which
 * registers for dependencies. Once they arrive, the page is loaded, then its original image, and
 * only after the image callback is the page's current boundary drawn. When the locator releases
 * the dependency fields they are cleared, and every call through them is a safe call, so later
 * requests are skipped. A missing page, a failed image load and a finished crop all close the
 * view.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.page

import android.graphics.Bitmap
import android.graphics.Point
import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.toFullDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import com.mitavik.mobile.uicomponents.internal.utils.toImmutablePoint
import java.lang.ref.WeakReference
import java.util.ArrayList

internal class PageCropPresenter(
    private val view: PageCropView,
    private val pageId: String,
) : LifecycleServiceLocator.Listener, ImageLoader.Callback, PageRepository.LoadPageCallback,
    PageRepository.PageCroppedCallback {
    private var pageRepository: PageRepository? = null
    private var screenNavigator: ScreenNavigator? = null
    private var imageLoader: ImageLoader? = null

    /**
     * Boundary currently on screen. It is compared with originalBoundary and fullBoundary to
     * decide which crop buttons are enabled.
     */
    private var shownBoundary: List<ImmutablePoint> = emptyList()

    private var page: Page? = null
    /**
     * Boundary covering the whole image, built from the page size and used by the full crop
     * button.
     */
    private var fullBoundary: List<ImmutablePoint> = emptyList()
    /**
     * Boundary from the page's original detection, restored by the auto crop button.
     */
    private var originalBoundary: List<ImmutablePoint> = emptyList()
    /**
     * Size paired with the preset boundaries. It stays 0 by 0 until a page loads.
     */
    private var size = ImmutableSize(0, 0)

    /**
     * A null page closes the screen. Otherwise the boundaries are cached before the image request,
     * because onLoaded relies on them to draw the boundary and set the buttons.
     */
    override fun onPageLoaded(page: Page?) {
        if (page == null) {
            view.close()
            return
        }

        this.page = page

        originalBoundary = page.originalDocumentBoundaryData.documentBoundary
        size = page.documentBoundaryData.size
        fullBoundary = page.documentBoundaryData.size.toFullDocumentBoundary()
        // The callback is held weakly, so the loader does not keep the presenter alive.
        imageLoader?.loadOriginal(pageId, WeakReference<ImageLoader.Callback>(this))
    }

    /**
     * Ignored while the page has not loaded or the view passes null. The new points keep the
     * page's current size, and progress stays visible until onPageCropped closes the view.
     */
    fun onAcceptClick(boundary: List<Point>?) {
        val page = page
        if (boundary != null && page != null) {
            val newPoints = ArrayList<ImmutablePoint>(boundary.size)
            for (point in boundary) {
                newPoints.add(point.toImmutablePoint())
            }
            val newBoundaryData = DocumentBoundaryData(
                newPoints,
                page.documentBoundaryData.size
            )
            pageRepository?.cropPage(pageId, newBoundaryData, WeakReference(this))
            view.showProgress(true)
        }
    }

    fun onAutoCropClick() {
        showBoundary(DocumentBoundaryData(originalBoundary, size))
    }

    /**
     * Only records the boundary and refreshes the buttons; unlike showBoundary, it does not push
     * the boundary back to the view.
     */
    fun onBoundaryChange(boundary: List<Point>) {
        val mappedPoints = ArrayList<ImmutablePoint>(boundary.size)
        for (point in boundary) {
            mappedPoints.add(point.toImmutablePoint())
        }

        shownBoundary = mappedPoints
        updateCropButtonsEnabled()
    }

    fun onCloseClick() {
        view.close()
    }

    /**
     * After this, safe calls on the cleared fields do nothing until onDependenciesAvailable runs
     * again.
     */
    override fun onDependenciesMustBeReleased() {
        pageRepository = null
        screenNavigator = null
        imageLoader = null
    }

    fun onFullCropClick() {
        showBoundary(DocumentBoundaryData(fullBoundary, size))
    }

    override fun onLoaded(pageId: String, image: Bitmap) {
        view.showProgress(false)
        view.showImage(image)
        showPageBoundary()
    }

    override fun onPageCropped() {
        view.close()
    }

    override fun onLoadFailed(pageId: String) {
        view.close()
    }

    /**
     * Must be paired with onStop, which unregisters this listener.
     */
    fun onStart() {
        serviceLocator.registerListener(
            this, setOf(
                PageRepository::class.java,
                ScreenNavigator::class.java,
                ImageLoader::class.java,
                UISettings::class.java
            )
        )
    }

    fun onStop() {
        serviceLocator.unregisterListener(this)
    }

    override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
        pageRepository = dependencyInstances.getInstance(PageRepository::class.java)
        screenNavigator = dependencyInstances.getInstance(ScreenNavigator::class.java)
        imageLoader = dependencyInstances.getInstance(ImageLoader::class.java)
        // The !! throws if UISettings was not provided, even though it is one of the registered
        // dependency types.
        val currentUISettings = dependencyInstances.getInstance(UISettings::class.java)!!
        applyUISettings(currentUISettings)
        view.applyStringsFromXmlSettings(currentUISettings.xmlUISettings)
        // Page loading starts only once the dependencies arrive.
        pageRepository?.loadPage(pageId, WeakReference<PageRepository.LoadPageCallback>(this))
        view.showProgress(true)
    }

    /**
     * Does nothing before a page has loaded.
     */
    private fun showPageBoundary() {
        page?.let { page ->
            showBoundary(page.documentBoundaryData)
        }
    }

    private fun applyUISettings(currentUISettings: UISettings) {
        applyWindowInsets(currentUISettings.windowInsets)
        view.applyStringsFromXmlSettings(currentUISettings.xmlUISettings)
    }

    private fun applyWindowInsets(windowInsets: WindowInsets?) {
        windowInsets?.let {
            view.applyWindowInsets(windowInsets)
        }
    }

    /**
     * Keeps shownBoundary in step with what the view draws, so the button states match the screen.
     */
    private fun showBoundary(boundary: DocumentBoundaryData) {
        view.showBoundary(boundary)
        shownBoundary = boundary.documentBoundary
        updateCropButtonsEnabled()
    }

    /**
     * Uses list equality, element by element. For example, right after auto crop shownBoundary
     * equals originalBoundary, so the second argument is false and the first is true, unless the
     * original boundary also equals the full one.
     */
    private fun updateCropButtonsEnabled() {
        val isOriginalDetected: Boolean = shownBoundary != originalBoundary
        val isFullDetected: Boolean = shownBoundary != fullBoundary
        view.setCropButtonsEnabled(isFullDetected, isOriginalDetected)
    }
}
