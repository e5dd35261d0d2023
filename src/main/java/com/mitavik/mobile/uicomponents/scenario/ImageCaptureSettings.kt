package com.mitavik.mobile.uicomponents.scenario

/**
 * Settings of one image capture, which MultiPageImageCaptureScenario.CaptureSettings may change
 * before each page.
 */
interface ImageCaptureSettings {
    /** Size of the document to look for; DocumentSize.ANY for any. */
    var documentSize: ImageCaptureScenario.DocumentSize

    /** True: the image is cropped to the document; false: the boundary is returned with it. */
    fun setCropEnabled(isCropEnabled: Boolean)
}
