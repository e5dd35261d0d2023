package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

/**
 * Saving state of the previewed image.
 */
internal enum class PreviewState {
    IDLE,
    SAVING,
    SAVED
}
