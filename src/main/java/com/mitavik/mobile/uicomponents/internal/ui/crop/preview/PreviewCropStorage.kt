package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import android.graphics.Bitmap
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint

/**
 * What the crop preview keeps across configuration changes.
 */
internal interface PreviewCropStorage {
    var image: Bitmap
    var state: PreviewState
    var originalBoundary: List<ImmutablePoint>?
    var shownBoundary: List<ImmutablePoint>?
    var capturePageInfo: CapturePageInfo
}
