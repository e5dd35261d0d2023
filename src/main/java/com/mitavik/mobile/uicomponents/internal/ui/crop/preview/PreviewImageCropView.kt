package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import android.graphics.Bitmap
import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData

/**
 * The crop preview of a just captured image as its presenter drives it.
 */
internal interface PreviewImageCropView {
    fun applyStringsFromXmlSettings(settings: XmlUISettings)

    fun applyWindowInsets(insets: WindowInsets)

    fun showImage(image: Bitmap)

    fun showBoundary(documentBoundaryData: DocumentBoundaryData)

    fun showProgress(shouldShow: Boolean)

    fun setCropButtonsEnabled(isFullEnabled: Boolean, isAutoEnabled: Boolean)

    fun close()
}
