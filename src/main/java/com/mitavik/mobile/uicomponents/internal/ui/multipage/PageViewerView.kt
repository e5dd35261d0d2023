package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader

/**
 * The page viewer screen as its presenter drives it.
 */
internal interface PageViewerView {
    fun initPagerAdapter(imageLoader: ImageLoader)

    fun applyWindowInsets(originalInsets: WindowInsets)

    fun applyStringsFromXmlSettings(settings: XmlUISettings)

    fun showMode(xmlUISettings: XmlUISettings, mode: CaptureMode)

    fun showPages(pageViewModels: Array<PageViewModel>, currentPageIndex: Int, xmlUISettings: XmlUISettings)

    fun showPageNumber(xmlUISettings: XmlUISettings, number: Int, count: Int)

    fun showProgressView(visible: Boolean)

    fun showDeletePageConfirmationDialog(xmlUISettings: XmlUISettings)

    fun showDeleteAllConfirmationDialog(xmlUISettings: XmlUISettings)

    fun showActionsPopupMenu(perPageMenuEnabled: Boolean, allPageMenuEnabled: Boolean, settings: XmlUISettings)

    fun updateCaptureButtons(takePhotoEnabled: Boolean, importImageEnabled: Boolean)

    fun updateActions(perPageActionsEnabled: Boolean, allPageActionsEnabled: Boolean)

    fun close()
}
