/*
 * Drives a multi-page viewer screen. Once the service locator supplies its dependencies, it
 * listens to the page repository and turns each page list into view models: captured pages,
 * ordered placeholders or a trailing add-more entry, which the view then shows. Actions either
 * change pages through the repository, with a progress view shown until the next update arrives,
 * or rewrite the shared capture mode's session limit and close the view. onStart must come first,
 * because every handler returns early while the dependency fields are null. selectedPageIndex,
 * pageViewModels and isCaptureLimitReached are reset when the dependencies are released.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureModeHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageSettingsHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.SessionLimit
import com.mitavik.mobile.uicomponents.internal.ui.crop.page.PageCropFragment
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/**
 * startPageId is used by only one findSelectedPage call and is then nulled. selectedPageIndex may
 * start as NO_INDEX, which makes the first update choose a page.
 */
internal class PageViewerPresenter(
	private val view: PageViewerView,
	private var startPageId: String?,
	private var selectedPageIndex: Int
) : LifecycleServiceLocator.Listener, PageRepository.UpdateListener, BackHandler {
	private var pageRepository: PageRepository? = null
	private var screenNavigator: ScreenNavigator? = null
	private var modeHolder: CaptureModeHolder? = null
	private var actions: PageViewerActions? = null
	/**
	 * This array is rebuilt on each onPagesUpdated and is what selectedPageIndex indexes. It stays
	 * empty until the first update, so per-page actions do nothing before then.
	 */
	private var pageViewModels = emptyArray<PageViewModel>()
	/**
	 * Set only in onPagesUpdated and true only under a Fixed capture limit. It decides both
	 * backHandled and the capture button state.
	 */
	private var isCaptureLimitReached: Boolean = false
	private var pageSettingsHolder: PageSettingsHolder? = null
	private var uiSettings: UISettings? = null
	private var backListener: BackListener? = null

	fun onStart() {
		// ImageLoader is only handed to the view's pager adapter; the other required types are
		// kept in fields.
		serviceLocator.registerListener(
			listener = this,
			requiredDependencies = setOf(
				PageRepository::class.java,
				ScreenNavigator::class.java,
				ImageLoader::class.java,
				CaptureModeHolder::class.java,
				PageViewerActions::class.java,
				PageSettingsHolder::class.java,
				BackListener::class.java,
				UISettings::class.java
			)
		)
	}

	fun onStop() {
		serviceLocator.unregisterListener(this)
	}

	override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
		screenNavigator = dependencyInstances.getInstance(ScreenNavigator::class.java)
		// The session limit is reset to Free whenever dependencies arrive, so the next
		// findSelectedPage sees Free unless an action changes the mode before the update.
		modeHolder = dependencyInstances.getInstance(CaptureModeHolder::class.java).also { holder ->
			holder.mode = holder.mode.copy(sessionLimit = SessionLimit.Free)
		}

		actions = dependencyInstances.getInstance(PageViewerActions::class.java)
		pageSettingsHolder = dependencyInstances.getInstance(PageSettingsHolder::class.java)

		pageRepository = dependencyInstances.getInstance(PageRepository::class.java)

		val imageLoader = dependencyInstances.getInstance(ImageLoader::class.java)
		view.initPagerAdapter(imageLoader)

		uiSettings = dependencyInstances.getInstance(UISettings::class.java).also { settings ->
			applyWindowInsets(settings)
			val mode = modeHolder?.mode ?: return@also
			view.showMode(settings.xmlUISettings, mode)
		}

		// onPagesUpdated returns early while modeHolder or uiSettings is null, so both are
		// assigned before this registration.
		pageRepository?.addListener(this)

		view.applyStringsFromXmlSettings(uiSettings!!.xmlUISettings)

		// Registering here makes backHandled reachable; onDependenciesMustBeReleased removes it
		// again.
		backListener = dependencyInstances.getInstance(BackListener::class.java).also {
			it.set(this)
		}
	}

	override fun onDependenciesMustBeReleased() {
		uiSettings = null
		pageRepository?.removeListener(this)
		pageRepository = null
		pageSettingsHolder = null
		actions = null
		// With the index at NO_INDEX, the next update re-selects through findSelectedPage.
		// startPageId stays null once it has been used.
		selectedPageIndex = NO_INDEX
		pageViewModels = emptyArray()
		modeHolder = null
		screenNavigator = null
		backListener?.remove(this)
		backListener = null
	}

	override fun onPagesUpdated(pages: List<Page>) {
		val holder = modeHolder ?: return
		val settings = uiSettings ?: return
		val settingsXml = settings.xmlUISettings ?: return
		// Ordered mode keeps the screen open with placeholders even when no page is left;
		// unordered mode closes the viewer instead.
		if (pages.isEmpty() && !holder.mode.ordered) {
			view.close()
			return
		}
		val mode = holder.mode
		val captureLimit = mode.captureLimit
		val sessionLimit = mode.sessionLimit
		// The view models must be built before findSelectedPage, because it searches them.
		pageViewModels = createViewModels(captureLimit, mode, pages)
		findSelectedPage(sessionLimit)
		val pageCount = pageViewModels.count { it is PageViewModel.Captured }
		// For example, Fixed with pageCount 3 and three Captured entries gives true. Placeholders
		// and the add-pages entry are not counted.
		isCaptureLimitReached = when (captureLimit) {
			is CaptureLimit.Fixed -> pageCount >= captureLimit.pageCount
			else -> false
		}
		view.showProgressView(visible = false)
		view.showPages(pageViewModels, selectedPageIndex, settingsXml)
		showPageNumber()
		updateActionState()
	}

	fun onPageSelected(index: Int) {
		selectedPageIndex = index
		showPageNumber()
		updateActionState()
	}

	fun onDeletePageClick() {
		val xml = uiSettings?.xmlUISettings ?: return
		view.showDeletePageConfirmationDialog(xml)
	}

	fun onRetakeClick() {
		// The retake limit and startAsEditorPageId are left in the shared holder before closing.
		// Nothing happens when the selection is a placeholder.
		checkSelectedPage { selectedPageId ->
			val holder = modeHolder ?: return@checkSelectedPage
			val sessionLimit = createSessionLimitForRetake(pageId = selectedPageId, mode = holder.mode)
			holder.mode = holder.mode.copy(sessionLimit = sessionLimit)
			holder.startAsEditorPageId = selectedPageId
			view.close()
		}
	}

	/**
	 * The progress view stays visible until the repository's next onPagesUpdated hides it.
	 */
	fun onRotateClick() = checkSelectedPage { selectedPageId ->
		pageRepository?.rotatePageClockwise(pageId = selectedPageId)
		view.showProgressView(visible = true)
	}

	fun onCropClick() = checkSelectedPage(::openCropScreen)

	/**
	 * Clears any retake or ordered limit so that closing returns to free capture.
	 */
	fun onAddClick() {
		val holder = modeHolder ?: return
		holder.mode = holder.mode.copy(sessionLimit = SessionLimit.Free)
		view.close()
	}

	fun onActionsPopupMenuClick() {
		val xml = uiSettings?.xmlUISettings ?: return
		view.showActionsPopupMenu(
			perPageMenuEnabled = isPerPageActionsEnabled(),
			allPageMenuEnabled = isAllPageActionsEnabled(),
			settings = xml
		)
	}

	fun onDoneClick() {
		actions?.onDoneCallback?.invoke()
	}

	fun onDeleteAllClick() {
		val xml = uiSettings?.xmlUISettings ?: return
		view.showDeleteAllConfirmationDialog(xml)
	}

	fun onDeletePageConfirmed() = checkSelectedPage { selectedPageId ->
		pageRepository?.deletePage(pageId = selectedPageId)
		view.showProgressView(visible = true)
	}

	/**
	 * Once the repository is cleared, an unordered session gets an empty update and closes the
	 * view. An ordered session shows all placeholders instead.
	 */
	fun onDeleteAllConfirmed() {
		val holder = modeHolder ?: return
		holder.mode = holder.mode.copy(sessionLimit = SessionLimit.Free)
		pageRepository?.clear()
		view.showProgressView(visible = true)
	}

	/**
	 * Only ordered mode yields placeholders that map to a slot, so the current index becomes
	 * TakeOrdered. The unordered add-pages entry gives Free.
	 */
	fun onPagePlaceholderClick() {
		val holder = modeHolder ?: return
		val sessionLimit = createSessionLimitForPlaceholderClick(mode = holder.mode)
		holder.mode = holder.mode.copy(sessionLimit = sessionLimit)
		holder.startAsEditorPageId = null
		view.close()
	}

	/**
	 * Returning true consumes the back press after the close callback runs; false leaves back
	 * handling to others.
	 */
	override fun backHandled(): Boolean {
		return if (isCaptureLimitReached) {
			actions?.onCloseCallback?.invoke()
			true
		} else {
			false
		}
	}

	private fun applyWindowInsets(settings: UISettings) {
		val originalInsets = settings.windowInsets ?: return
		view.applyWindowInsets(originalInsets = originalInsets)
	}

	private fun createSessionLimitForPlaceholderClick(mode: CaptureMode): SessionLimit {
		return if (mode.ordered) SessionLimit.TakeOrdered(index = selectedPageIndex) else SessionLimit.Free
	}

	private fun createSessionLimitForRetake(pageId: String, mode: CaptureMode): SessionLimit {
		return when {
			mode.ordered -> SessionLimit.RetakeOrdered(pageId = pageId, index = selectedPageIndex)
			else -> SessionLimit.RetakeUnordered(pageId = pageId)
		}
	}

	/**
	 * A Fixed limit shows its required count. For example, Fixed 4 with two unordered pages shows
	 * 4, while the array holds 3 entries. Otherwise the array size is used.
	 */
	private fun showPageNumber() {
		val mode = modeHolder?.mode ?: return
		val captureLimit = mode.captureLimit ?: return
		val settings = uiSettings ?: return
		val settingsXml = settings.xmlUISettings ?: return
		val pageCount = when (captureLimit) {
			is CaptureLimit.Fixed -> captureLimit.pageCount
			else -> pageViewModels.size
		}
		view.showPageNumber(settingsXml, selectedPageIndex, pageCount)
	}

	private fun openCropScreen(pageId: String) {
		val navigator = screenNavigator ?: return
		val newInstance = PageCropFragment.newInstance(pageId)
		// Adding to the back stack lets back return from the crop screen to this viewer.
		navigator.fragmentManager.beginTransaction()
			.replace(navigator.containerId, newInstance)
			.addToBackStack(null)
			.commit()
	}

	/**
	 * The action runs only for an in-range Captured entry, because placeholders and the add-pages
	 * entry have no page id.
	 */
	private fun checkSelectedPage(action: (String) -> Unit) {
		val length = pageViewModels.size
		if (selectedPageIndex >= 0 && length > selectedPageIndex) {
			val viewModel = pageViewModels[selectedPageIndex]
			if (viewModel is PageViewModel.Captured) {
				action(viewModel.pageId)
			}
		}
	}

	private fun createViewModels(
		captureLimit: CaptureLimit,
		mode: CaptureMode,
		pages: List<Page>
	): Array<PageViewModel> {
		return when (captureLimit) {
			is CaptureLimit.Fixed -> {
				when {
					mode.ordered -> fillInPlaceholders(pages, requiredPageCount = captureLimit.pageCount)
					else -> addPagesPlaceholder(pages, requiredPageCount = captureLimit.pageCount)
				}
			}
			else -> pages
				.map(::toViewModel)
				.toTypedArray()
		}
	}

	private fun isAllPageActionsEnabled(): Boolean = pageViewModels.any { it is PageViewModel.Captured }

	private fun isPerPageActionsEnabled(): Boolean {
		val length = pageViewModels.size
		return if (selectedPageIndex >= 0 && length > selectedPageIndex) {
			pageViewModels[selectedPageIndex] is PageViewModel.Captured
		} else {
			false
		}
	}

	private fun updateActionState() {
		val captureLimit = modeHolder?.mode?.captureLimit ?: return
		if (captureLimit is CaptureLimit.Fixed) {
			val captureDisabled = isCaptureLimitReached
			view.updateCaptureButtons(takePhotoEnabled = !captureDisabled, importImageEnabled = captureDisabled)
		} else {
			view.updateCaptureButtons(takePhotoEnabled = true, importImageEnabled = true)
		}
		// With no captured page there is nothing for all-page actions to act on. Placeholders
		// do not count as pages.
		val allPagesAreDeletedOrNotCaptured = !isAllPageActionsEnabled()
		view.updateActions(
			perPageActionsEnabled = isPerPageActionsEnabled(),
			allPageActionsEnabled = !allPagesAreDeletedOrNotCaptured
		)
	}

	private fun addPagesPlaceholder(pages: List<Page>, requiredPageCount: Int): Array<PageViewModel> {
		val settings = uiSettings ?: error("UISettings not set")
		val settingsXml = settings.xmlUISettings ?: error("UISettings not set")
		// For example, required 3 with 2 pages gives [Captured, Captured, AddPages]. With 3 or
		// more pages, only Captured entries are produced.
		return if (pages.size < requiredPageCount) {
			mutableListOf<PageViewModel>().apply {
				addAll(pages.map(::toViewModel))
				add(PageViewModel.AddPages(settingsXml.multiPageImage.editorAddMorePages))
			}.toTypedArray()
		} else {
			pages.map(::toViewModel).toTypedArray()
		}
	}

	private fun fillInPlaceholders(pages: List<Page>, requiredPageCount: Int): Array<PageViewModel> {
		// Each page is placed by its own index, which must be below requiredPageCount for this
		// assignment to succeed.
		val viewModels = arrayOfNulls<PageViewModel>(requiredPageCount)
		pages.forEach { viewModels[it.index] = toViewModel(it) }
		val settings = pageSettingsHolder
		val settingsUI = settings?.uiSettings
		// For example, required 3 with pages at indexes 0 and 2 fills slot 1 with a NotCaptured
		// entry titled by ADD_PAGE_TIP for index 1.
		for (pageIndex in 0 until requiredPageCount) {
			if (viewModels[pageIndex] == null && settingsUI != null) {
				val title = settingsUI.getString(
					type = MultiPageImageCaptureScenario.ResourceType.ADD_PAGE_TIP,
					pageIndex = pageIndex
				).orEmpty()
				viewModels[pageIndex] = PageViewModel.NotCaptured(placeholder = title)
			}
		}
		// If the page settings have no uiSettings, empty slots stay null and requireNoNulls
		// throws.
		return viewModels.requireNoNulls()
	}

	private fun toViewModel(page: Page): PageViewModel.Captured {
		val holder = pageSettingsHolder
		val settings = holder?.uiSettings
		// The name stays null when no page settings are available.
		val pageTitle = settings?.getString(
			type = MultiPageImageCaptureScenario.ResourceType.PAGE_TITLE,
			pageIndex = page.index
		)
		return PageViewModel.Captured(pageId = page.pageId, name = pageTitle)
	}

	/**
	 * The start page id is tried first, then the session limit, then 0. Because
	 * indexOfPageIdInPageViewModels never returns NO_INDEX, a start id always fixes the selection.
	 */
	private fun findSelectedPage(limit: SessionLimit) {
		val pageId = startPageId
		if (pageId != null) {
			selectedPageIndex = indexOfPageIdInPageViewModels(pageViewModels, pageId)
			startPageId = null
		}

		if (selectedPageIndex == NO_INDEX) {
			selectedPageIndex = findPage(limit = limit, list = pageViewModels)
			if (selectedPageIndex == NO_INDEX) {
				selectedPageIndex = 0
			}
		}
	}

	private fun findPage(limit: SessionLimit, list: Array<PageViewModel>): Int {
		return when (limit) {
			SessionLimit.Free -> NO_INDEX
			is SessionLimit.RetakeUnordered -> indexOfPageIdInPageViewModels(list, limit.pageId)
			is SessionLimit.RetakeOrdered -> limit.index
			is SessionLimit.TakeOrdered -> limit.index
		}
	}

	private fun indexOfPageIdInPageViewModels(models: Array<PageViewModel>, pageId: String): Int {
		val indexOfPage = models.indexOfFirst { it is PageViewModel.Captured && it.pageId == pageId }
		val length = models.size
		// A missing id falls back to index 0 rather than NO_INDEX, which is why the session-limit
		// search is skipped after a start id.
		return if (indexOfPage in 0 until length) indexOfPage else 0
	}

	companion object {
		const val NO_INDEX = -1
	}
}
