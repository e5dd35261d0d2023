package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import android.graphics.Bitmap
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint

/**
 * Retained fragment that keeps the preview crop data (image, boundaries, state)
 * across configuration changes.
 */

internal class PreviewCropStorageFragment : Fragment(), PreviewCropStorage {

    /**
     * Reading this before it is first assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var image: Bitmap
    override var state: PreviewState = PreviewState.IDLE
    override var originalBoundary: List<ImmutablePoint>? = null
    override var shownBoundary: List<ImmutablePoint>? = null
    override lateinit var capturePageInfo: CapturePageInfo

    /**
     * False in an instance the system recreated after the process was killed: the image was held
     * only in memory.
     */
    val hasImage: Boolean
        get() = this::image.isInitialized

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance alive through configuration changes, so the bitmap and boundaries
        // survive without being written to the bundle.
        retainInstance = true
    }
}
