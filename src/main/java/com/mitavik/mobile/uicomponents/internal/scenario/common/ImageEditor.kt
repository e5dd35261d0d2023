/*
 * Rotates or crops Android bitmaps with an imaging API created from the engine. Each public call
 * opens a new API through useApi and closes it afterwards. The bitmap is loaded as an image inside
 * use, one operation is applied, and the result is turned back into a Bitmap before the image is
 * closed.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Bitmap
import android.graphics.Point
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.toPoint
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

internal class ImageEditor(private val engine: Engine) {

    /**
     * The API is closed once block returns or throws, so nothing taken from it should be kept
     * after the block ends.
     */
    fun <T> useApi(block: (api: IImagingCoreAPI) -> T): T =
        engine.createImagingCoreAPI().use(block)

    fun rotateBitmap(original: Bitmap, angle: Int): Bitmap = useApi { coreApi ->
        rotateBitmap(original, angle, coreApi)
    }

    fun cropBitmap(
        original: Bitmap,
        documentBoundary: List<ImmutablePoint>,
        documentSize: ImageCaptureScenario.DocumentSize
    ): Bitmap = useApi {
        cropBitmap(original, documentBoundary, documentSize, it)
    }

    /**
     * Uses an API that the caller owns and leaves it open; only the loaded image is closed here.
     */
    fun cropBitmap(
        original: Bitmap,
        documentBoundary: List<ImmutablePoint>,
        documentSize: ImageCaptureScenario.DocumentSize,
        coreApi: IImagingCoreAPI
    ): Bitmap = coreApi.loadImage(original).use {
        val boundary = documentBoundary.map { point -> point.toPoint() }.toTypedArray()
        createAndApplyCrop(
            coreApi,
            boundary,
            documentSize.width,
            documentSize.height,
            it
        )
        // The conversion must run inside use, while the cropped image is still open.
        it.toBitmap()
    }

    private fun rotateBitmap(original: Bitmap, angle: Int, coreApi: IImagingCoreAPI): Bitmap =
        coreApi.loadImage(original).use { image ->
            val operation = coreApi.createRotateOperation().apply { this.Angle = angle }
            operation.apply(image)
            image.toBitmap()
        }

}

internal fun createAndApplyCrop(
    coreApi: IImagingCoreAPI,
    documentBoundary: Array<Point>,
    documentWidth: Float,
    documentHeight: Float,
    image: IImagingCoreAPI.Image
) {
    // The boundary and the document size are set on the operation before apply runs, so the crop
    // uses them.
    val operation = coreApi.createCropOperation()
    with(operation) {
        DocumentBoundary = documentBoundary
        DocumentWidth = documentWidth
        DocumentHeight = documentHeight
    }
    operation.apply(image)
}
