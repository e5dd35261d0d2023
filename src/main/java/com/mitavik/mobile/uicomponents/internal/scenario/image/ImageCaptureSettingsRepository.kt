package com.mitavik.mobile.uicomponents.internal.scenario.image

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

/**
 * Settings of the image capture, read by the capture and image processing threads.
 */
internal class ImageCaptureSettingsRepository(
    @Volatile var isCropEnabled: Boolean = true,
    @Volatile var documentSize: ImageCaptureScenario.DocumentSize = ImageCaptureScenario.DocumentSize.ANY,
    /** Longer side, in pixels, an image from the gallery is scaled down to. */
    @Volatile var imageFromGalleryMaxSize: Int = 4096
)
