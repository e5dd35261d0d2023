package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.view.WindowInsets
import androidx.annotation.ColorRes
import com.mitavik.mobile.uicomponents.CaptureView

/**
 * Colour of the drawn boundary and the insets the drawing keeps clear of.
 */
internal class BoundaryViewSettings(
    @ColorRes val captureColor: Int = CaptureView.UISettings.Theme.LIGHT.captureViewColorRes,
    val windowInsets: WindowInsets? = null
)
