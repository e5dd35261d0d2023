package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import com.mitavik.mobile.uicomponents.internal.ui.crop.page.PageCropView

/**
 * The crop preview of a just captured image shows and does what the crop screen of a stored page
 * does.
 */
internal typealias PreviewImageCropView = PageCropView
