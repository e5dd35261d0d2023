/*
 * Shows captured pages in a swipeable pager as the passive view of PageViewerPresenter. Button
 * taps, popup menu picks, page swipes and dialog confirmations are forwarded to the presenter,
 * which pushes state back through the PageViewerView methods. The presenter is built in onCreate
 * from the start page id and any restored selected index. It is started in onViewCreated once the
 * views are found, and stopped in onDestroyView before the view references are cleared. Only the
 * selected index is saved across recreation, and confirmation dialogs are kept so onDestroy can
 * dismiss them.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.setVisible

internal class PageViewerFragment : Fragment(), View.OnClickListener, PopupMenu.OnMenuItemClickListener,
    PageViewerView {

    companion object {
        private const val START_PAGE_ID_KEY = "START_PAGE_ID_KEY"
        private const val SELECTED_INDEX_KEY = "SELECTED_INDEX_KEY"
        /**
         * The start page id may be null; it travels in the arguments bundle and is read, then
         * removed, in onCreate.
         */
        fun newInstance(startPageId: String?): Fragment {
            return PageViewerFragment().apply {
                arguments = Bundle().apply {
                    putString(START_PAGE_ID_KEY, startPageId)
                }
            }
        }
    }

    private lateinit var presenter: PageViewerPresenter
    /**
     * -1 means no page has been selected yet. The value is updated on every pager selection and
     * saved in onSaveInstanceState, so a recreated fragment hands the last viewed page to the
     * presenter.
     */
    private var selectedPageIndex: Int = -1
    /**
     * Created with the fragment rather than the view, so the same adapter and its image loader are
     * reattached to each new pager in initPagesPreview.
     */
    private val pagesAdapter = PagesAdapter()
    /**
     * View references are nullable because onDestroyView clears them. Every use goes through a
     * safe call, so a presenter call that arrives without a view does nothing.
     */
    private var rotatePageBtn: ImageButton? = null
    private var actionsPopupMenuBtn: ImageButton? = null
    private var deletePageBtn: ImageButton? = null
    private var cropPageBtn: ImageButton? = null
    private var addPageBtn: Button? = null
    private var doneBtn: Button? = null
    private var pagesViewPager: MultiPageViewPager? = null
    private var pageNumberText: TextView? = null
    private var progressView: ProgressBar? = null

    // To clean them up at onDestroy
    private val dialogList = mutableListOf<Dialog>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val startPageId = arguments?.getString(START_PAGE_ID_KEY)
        // The arguments bundle is kept with the fragment, so after removal a recreated fragment
        // reads a null start id and relies on the restored index from the next line.
        arguments?.remove(START_PAGE_ID_KEY)
        // With no saved state this gives -1. If index 2 was saved, the presenter receives 2.
        selectedPageIndex = savedInstanceState?.getInt(SELECTED_INDEX_KEY, -1) ?: -1
        presenter = PageViewerPresenter(this, startPageId, selectedPageIndex)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.uic_scenario_multi_page_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views must be found before presenter.onStart, because the presenter's first view calls
        // write into these references.
        setupViews(view)
        presenter.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SELECTED_INDEX_KEY, selectedPageIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // The presenter is stopped while the view references are still set; only then are they
        // nulled.
        presenter.onStop()
        doneBtn = null
        addPageBtn = null
        pagesViewPager = null
        pageNumberText = null
        rotatePageBtn = null
        cropPageBtn = null
        deletePageBtn = null
        actionsPopupMenuBtn = null
        progressView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Dialogs are dismissed here rather than in onDestroyView, so a dialog stays open for as
        // long as the fragment lives.
        dialogList.forEach { it.dismiss() }
        super.onDestroy()
    }

    /**
     * The add page button gets no click listener here; showMode attaches it.
     */
    private fun setupViews(view: View) {
        initPagesPreview(view)

        doneBtn = view.findViewById(R.id.uic_multipage_image_capture_done_btn)
        doneBtn?.setOnClickListener(this)
        addPageBtn = view.findViewById(R.id.uic_multipage_image_capture_add_page_btn)
        deletePageBtn = view.findViewById(R.id.uic_multipage_image_capture_delete_page_btn)
        deletePageBtn?.setOnClickListener(this)
        rotatePageBtn = view.findViewById(R.id.uic_multipage_image_capture_rotate_page_btn)
        rotatePageBtn?.setOnClickListener(this)
        cropPageBtn = view.findViewById(R.id.uic_multipage_image_capture_crop_page_btn)
        cropPageBtn?.setOnClickListener(this)
        actionsPopupMenuBtn = view.findViewById(R.id.uic_multipage_image_capture_actions_popup_menu_btn)
        actionsPopupMenuBtn?.setOnClickListener(this)

        pageNumberText = view.findViewById(R.id.uic_page_text)

        progressView = view.findViewById(R.id.uic_multipage_viewer_progress_bar)
    }

    private fun initPagesPreview(view: View) {
        pagesViewPager = view.findViewById(R.id.uic_multipage_image_capture_pages)
        pagesViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // The index is recorded first, so a save during the presenter call keeps the new page.
            // The adapter is refreshed last, after the presenter has seen the change.
            override fun onPageSelected(position: Int) {
                selectedPageIndex = position
                presenter.onPageSelected(position)
                pagesAdapter.onPageSelectionChanged()
            }
        })
        pagesViewPager?.adapter = pagesAdapter
        // Taps on a page placeholder go straight to the presenter, bypassing onClick.
        pagesAdapter.onPageClicked = presenter::onPagePlaceholderClick
    }

    override fun applyWindowInsets(insets: WindowInsets) {
        view?.onApplyWindowInsets(insets)
    }

    override fun applyStringsFromXmlSettings(settings: XmlUISettings) {
        doneBtn?.text = settings.multiPageImage.editorDoneButton
    }

    override fun initPagerAdapter(imageLoader: ImageLoader) {
        pagesAdapter.imageLoader = imageLoader
    }

    /**
     * All toolbar buttons share this listener and are told apart by view id. An unregistered id
     * throws IllegalStateException through error.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.uic_multipage_image_capture_add_page_btn -> {
                presenter.onAddClick()
            }
            R.id.uic_multipage_image_capture_done_btn -> {
                presenter.onDoneClick()
            }
            R.id.uic_multipage_image_capture_delete_page_btn -> {
                presenter.onDeletePageClick()
            }
            R.id.uic_multipage_image_capture_rotate_page_btn -> {
                presenter.onRotateClick()
            }
            R.id.uic_multipage_image_capture_crop_page_btn -> {
                presenter.onCropClick()
            }
            R.id.uic_multipage_image_capture_actions_popup_menu_btn -> {
                presenter.onActionsPopupMenuClick()
            }
            else -> {
                error("Unknown button click")
            }
        }
    }

    /**
     * The popup's delete item uses the same id as the toolbar delete button, so both reach
     * onDeletePageClick. Returning true marks the item as consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.uic_multipage_image_capture_delete_page_btn -> {
                presenter.onDeletePageClick()
            }
            R.id.uic_multipage_image_capture_retake_page_btn -> {
                presenter.onRetakeClick()
            }
            R.id.uic_multipage_image_capture_delete_all_pages_btn -> {
                presenter.onDeleteAllClick()
            }
            else -> {
                error("Unknown menu item click")
            }
        }
        return true
    }

    override fun updateCaptureButtons(addPageButtonEnabled: Boolean, doneButtonEnabled: Boolean) {
        addPageBtn?.setEnabledState(addPageButtonEnabled)
        doneBtn?.setEnabledState(doneButtonEnabled)
    }

    override fun close() {
        // Pops the top entry of the fragment manager's back stack.
        requireFragmentManager().popBackStack()
    }

    override fun showPageNumber(xmlUISettings: XmlUISettings, number: Int, count: Int) {
        // number is zero-based and shown one-based: number 0 with count 3 formats as 1 of 3. A
        // negative number or a zero count clears the label instead.
        if (count > 0 && number >= 0) {
            pageNumberText?.text = resources.getString(
                xmlUISettings.multiPageImage.editorCurrentDocumentIndexRes,
                number + 1,
                count
            )
        } else {
            pageNumberText?.text = ""
        }
    }

    override fun showDeletePageConfirmationDialog(xmlUISettings: XmlUISettings) {
        // The positive button forwards the confirmation to the presenter, and the negative button
        // only dismisses. The dialog is stored so onDestroy can dismiss it if it is still showing.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(xmlUISettings.multiPageImage.editorDeletePageWarningTitle)
            .setMessage(xmlUISettings.multiPageImage.editorDeletePageWarningMessage)
            .setPositiveButton(xmlUISettings.multiPageImage.editorDeletePageWarningPositiveButton) { _, _ ->
                presenter.onDeletePageConfirmed()
            }
            .setNegativeButton(xmlUISettings.multiPageImage.editorDeletePageWarningNegativeButton) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .show()

        dialogList.add(dialog)
    }

    override fun showDeleteAllConfirmationDialog(xmlUISettings: XmlUISettings) {
        // Works the same way as the single page dialog, but confirming calls onDeleteAllConfirmed.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(xmlUISettings.multiPageImage.editorDeleteAllWarningTitle)
            .setMessage(xmlUISettings.multiPageImage.editorDeleteAllWarningMessage)
            .setPositiveButton(xmlUISettings.multiPageImage.editorDeleteAllWarningPositiveButton) { _, _ ->
                presenter.onDeleteAllConfirmed()
            }
            .setNegativeButton(xmlUISettings.multiPageImage.editorDeleteAllWarningNegativeButton) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .show()

        dialogList.add(dialog)
    }

    /**
     * A new popup is inflated on every call and anchored to the actions button. Highlighting must
     * come after setPopupMenuTitles, because it wraps the title that call set.
     */
    override fun showActionsPopupMenu(isPerPageActionsEnabled: Boolean, isAllPagesActionsEnabled: Boolean, xmlUISettings: XmlUISettings) {
        val themeWrapper = ContextThemeWrapper(context, R.style.MultiPageEditorPopupMenuTheme)
        val popupMenu = PopupMenu(themeWrapper, actionsPopupMenuBtn)
        popupMenu.inflate(R.menu.uic_multipage_page_viewer_popup_menu)
        setPopupMenuItemsEnabled(popupMenu.menu, isPerPageActionsEnabled, isAllPagesActionsEnabled)
        setPopupMenuTitles(popupMenu.menu, xmlUISettings)
        highlightDeleteAllPopupItem(popupMenu.menu, isAllPagesActionsEnabled)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.show()
    }

    private fun setPopupMenuItemsEnabled(menu: Menu, isPerPageActionsEnabled: Boolean, isAllPagesActionsEnabled: Boolean) {
        // Items are only ever disabled here. Because the menu is inflated fresh each time, any
        // item not disabled keeps the enabled state from the menu resource.
        if (!isPerPageActionsEnabled) {
            menu.findItem(R.id.uic_multipage_image_capture_retake_page_btn).isEnabled = false
            menu.findItem(R.id.uic_multipage_image_capture_delete_page_btn).isEnabled = false
        }

        if (!isAllPagesActionsEnabled) {
            menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn).isEnabled = false
        }
    }

    private fun setPopupMenuTitles(menu: Menu, xmlUISettings: XmlUISettings) {
        menu.findItem(R.id.uic_multipage_image_capture_retake_page_btn).title = xmlUISettings.multiPageImage.editorRetake
        menu.findItem(R.id.uic_multipage_image_capture_delete_page_btn).title = xmlUISettings.multiPageImage.editorDeletePage
        menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn).title = xmlUISettings.multiPageImage.editorDeleteAll
    }

    private fun highlightDeleteAllPopupItem(menu: Menu, isAllPagesActionsEnabled: Boolean) {
        // A disabled delete all item keeps its plain title; only an enabled one is colored.
        if (isAllPagesActionsEnabled) {
            val deleteAllItem = menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn)
            val deleteAllItemTitle = deleteAllItem.title
            val text = SpannableString(deleteAllItemTitle)
            val color = ContextCompat.getColor(requireContext(), R.color.uic_editor_delete_all_color)
            // The span covers the whole title, from 0 to its length, with no span flags.
            text.setSpan(ForegroundColorSpan(color), 0, text.length, 0)
            deleteAllItem.title = text
        }
    }

    /**
     * The add button's listener is attached here, so the button does nothing until showMode has
     * run. An ordered mode labels it as next document; otherwise it reads as add page.
     */
    override fun showMode(xmlUISettings: XmlUISettings, mode: CaptureMode) {
        addPageBtn?.apply {
            setOnClickListener(this@PageViewerFragment)
            text = when (mode.ordered) {
                true -> xmlUISettings.multiPageImage.editorNextDocumentButton
                else -> xmlUISettings.multiPageImage.editorAddPageButton
            }
        }
    }

    override fun showPages(pageViewModels: Array<PageViewModel>, currentPageIndex: Int, xmlUISettings: XmlUISettings) {
        // Adapter data is set before currentItem, so the pager can resolve the index against the
        // new page list.
        pagesAdapter.setPageViewModels(pageViewModels, xmlUISettings)
        pagesViewPager?.currentItem = currentPageIndex
    }

    /**
     * The three per-page buttons share one enabled state. Visibility swaps between the delete
     * button and the popup menu button, which itself offers delete.
     */
    override fun updateActions(isPerPageActionEnabled: Boolean, isAllPagesActionVisible: Boolean) {
        cropPageBtn?.setEnabledState(isPerPageActionEnabled)
        rotatePageBtn?.setEnabledState(isPerPageActionEnabled)
        deletePageBtn?.setEnabledState(isPerPageActionEnabled)
        // Either the "Delete page" button or the popup menu button is shown
        deletePageBtn?.setVisible(!isAllPagesActionVisible)
        actionsPopupMenuBtn?.setVisible(isAllPagesActionVisible)
    }

    /**
     * While progress shows, every action button and paging are disabled. Hiding progress restores
     * only paging, so the buttons stay disabled until updateActions and updateCaptureButtons
     * enable them again.
     */
    override fun showProgressView(showProgress: Boolean) {
        if (showProgress) {
            progressView?.setVisible(true)
            cropPageBtn?.setEnabledState(false)
            rotatePageBtn?.setEnabledState(false)
            deletePageBtn?.setEnabledState(false)
            addPageBtn?.setEnabledState(false)
            doneBtn?.setEnabledState(false)
            pagesViewPager?.setPagingEnabled(false)
        } else {
            progressView?.setVisible(false)
            pagesViewPager?.setPagingEnabled(true)
        }
    }
}
