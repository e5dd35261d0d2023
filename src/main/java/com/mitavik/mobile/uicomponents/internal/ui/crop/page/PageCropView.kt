package com.mitavik.mobile.uicomponents.internal.ui.crop.page

import android.graphics.Bitmap
import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData

/**
 * The crop screen of a stored page as its presenter drives it.
 */
internal interface PageCropView {
    fun applyStringsFromXmlSettings(settings: XmlUISettings)

    fun applyWindowInsets(insets: WindowInsets)

    fun showImage(image: Bitmap)

    fun showBoundary(documentBoundaryData: DocumentBoundaryData)

    fun showProgress(shouldShow: Boolean)

    fun setCropButtonsEnabled(isFullEnabled: Boolean, isAutoEnabled: Boolean)

    fun close()
}
