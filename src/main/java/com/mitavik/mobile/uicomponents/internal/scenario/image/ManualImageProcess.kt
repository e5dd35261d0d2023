/*
 * Turns a camera capture or a gallery image URI into a processed bitmap plus optional document
 * boundary data. Gallery images are first measured, decoded with a power-of-two sample size and
 * then scaled to fit the configured maximum, and their EXIF orientation is read separately. Both
 * paths meet in processBitmapOnBackground, which opens an imaging core API and image and closes
 * both after use. Boundary detection runs first, then either a crop is applied or the boundary is
 * converted; rotation comes last, before conversion back to a bitmap.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.util.Size
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.createAndApplyCrop
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult
import com.mitavik.mobile.uicomponents.internal.ui.size
import com.mitavik.mobile.uicomponents.internal.utils.SdkVersionUtils
import kotlin.math.max
import kotlin.math.min

/**
 * On Nougat and newer the EXIF data is read through a content resolver stream, otherwise from
 * uri.path as a file path. A null stream or path makes requireNotNull throw. Only the three rotate
 * tags map to degrees, and every other tag, flips included, yields 0.
 */
private fun Context.getCameraOrientationFromUri(uri: Uri): Int =
    if (SdkVersionUtils.hasNougat()) {
        val inputStream = contentResolver.openInputStream(uri)
        inputStream.use {
            ExifInterface(requireNotNull(it)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    } else {
        ExifInterface(requireNotNull(uri.path)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.let { orientation ->
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

/**
 * Any value other than 90, 180 or 270 collapses to 0, so an unexpected capture orientation means
 * no rotation.
 */
private fun getRotationAngleFromCameraOrientation(cameraOrientation: Int): Int =
    when (cameraOrientation) {
        90 -> 90
        180 -> 180
        270 -> 270
        else -> 0
    }

/**
 * The ratios use integer division, and the result is the highest power of two at or below the
 * smaller one. For example, 4000x3000 with max 1000 gives ratios 4 and 3, so the sample size is 2
 * and the decoded size is 2000x1500. Using the smaller ratio keeps both decoded sides at least max
 * when the source is that large, leaving the exact fit to scaleBitmapIfNeeded. Sources smaller
 * than max give 0, which is clamped to 1.
 */
private fun getSampleSize(imageSize: Size, maxImageSize: Int): Int {
    val widthRatio = imageSize.width / maxImageSize
    val heightRatio = imageSize.height / maxImageSize
    return max(1, Integer.highestOneBit(min(widthRatio, heightRatio)))
}

/**
 * Taking the smaller ratio makes both sides fit within max; 2000x1500 with max 1000 gives 0.5.
 */
private fun getScaleFactor(imageSize: Size, maxImageSize: Int): Float {
    val widthRatio = maxImageSize.toFloat() / imageSize.width
    val heightRatio = maxImageSize.toFloat() / imageSize.height
    return min(widthRatio, heightRatio)
}

/**
 * Only bounds are decoded, so no pixel memory is allocated. The result is null when the stream
 * can't be opened or the reported dimensions are below 1.
 */
private fun Context.getUriBitmapSize(uri: Uri): Size? =
    contentResolver.openInputStream(uri)?.use { inputStream ->
        val bitmapOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(inputStream, null, bitmapOptions)
        if (bitmapOptions.outWidth < 1 || bitmapOptions.outHeight < 1) {
            null
        } else {
            Size(bitmapOptions.outWidth, bitmapOptions.outHeight)
        }
    }

/**
 * The URI is opened twice, once for the size and once for the pixels, because each stream is
 * consumed by its decode. The result is null if either step fails.
 */
private fun loadBitmapFromUri(uri: Uri, context: Context, maxImageSize: Int): Bitmap? {
    val imageSize = context.getUriBitmapSize(uri) ?: return null
    val sampleSize = getSampleSize(imageSize = imageSize, maxImageSize = maxImageSize)
    return loadBitmapFromUriInSampleSize(uri, context, sampleSize)
        ?.let { bitmap ->
            scaleBitmapIfNeeded(bitmap, maxImageSize)
        }
}

private fun loadBitmapFromUriInSampleSize(
    uri: Uri,
    context: Context,
    inSampleSize: Int
): Bitmap? =
    context.contentResolver.openInputStream(uri)?.use { inputStream ->
        val bitmapOptions = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
            inJustDecodeBounds = false
        }
        BitmapFactory.decodeStream(inputStream, null, bitmapOptions)
    }

/**
 * The result bitmap is produced by toBitmap inside both use blocks, before the API and image are
 * closed.
 */
internal fun processBitmapOnBackground(
    engine: Engine,
    bitmap: Bitmap,
    settings: ImageCaptureSettingsRepository,
    rotationAngle: Int
): Pair<Bitmap, DocumentBoundaryData?> =
    engine.createImagingCoreAPI().use { api ->
        api.loadImage(bitmap).use { inputImage ->
            processTakenPictureWithCoreApi(
                bitmap = bitmap,
                inputImage = inputImage,
                api = api,
                repository = settings,
                orientation = rotationAngle
            )
        }
    }

internal fun processGalleryUriOnBackground(
    engine: Engine,
    uri: Uri,
    context: Context,
    settings: ImageCaptureSettingsRepository,
): Pair<Bitmap, DocumentBoundaryData?> {
    val inputBitmap = loadBitmapFromUri(uri, context, settings.imageFromGalleryMaxSize)
    // A failed load throws IllegalArgumentException with this message.
    requireNotNull(inputBitmap) { "Can't load bitmap from uri" }
    val orientation = context.getCameraOrientationFromUri(uri)

    return processBitmapOnBackground(
        engine = engine,
        bitmap = inputBitmap,
        settings = settings,
        rotationAngle = orientation,
    )
}

internal fun processTakenPictureOnBackground(
    engine: Engine,
    result: PhotoCaptureResult,
    settings: ImageCaptureSettingsRepository
): Pair<Bitmap, DocumentBoundaryData?> =
    processBitmapOnBackground(
        engine = engine,
        bitmap = result.bitmap,
        settings = settings,
        rotationAngle = result.orientation
    )

private fun processTakenPictureWithCoreApi(
    bitmap: Bitmap,
    inputImage: IImagingCoreAPI.Image,
    api: IImagingCoreAPI,
    repository: ImageCaptureSettingsRepository,
    orientation: Int
): Pair<Bitmap, DocumentBoundaryData?> {
    val detectDocumentBoundary = api.createDetectDocumentBoundaryOperation()
    detectDocumentBoundary.DocumentWidth = repository.documentSize.width
    detectDocumentBoundary.DocumentHeight = repository.documentSize.height
    detectDocumentBoundary.apply(inputImage)

    val documentBoundary = detectDocumentBoundary.DocumentBoundary
    // When cropping is enabled and a boundary was found, createAndApplyCrop receives inputImage
    // and the boundary data stays null. Otherwise a found boundary is converted using the bitmap's
    // size and orientation, and a missing one stays null.
    val boundaryData = if (repository.isCropEnabled && documentBoundary != null) {
        createAndApplyCrop(
            coreApi = api,
            documentBoundary = documentBoundary,
            documentWidth = repository.documentSize.width,
            documentHeight = repository.documentSize.height,
            image = inputImage
        )
        null
    } else {
        documentBoundary?.let {
            ImageBoundaryConverter.getDocumentBoundary(
                points = it,
                info = CameraPreviewInfo(
                    width = bitmap.width,
                    height = bitmap.height,
                    orientation = orientation,
                )
            ) }
    }

    // Rotation runs after detection and cropping, so both work on the unrotated image, and the
    // orientation reaches the converter through CameraPreviewInfo instead.
    val rotationAngle = getRotationAngleFromCameraOrientation(orientation)
    rotate(inputImage, api, rotationAngle)

    return Pair(inputImage.toBitmap(), boundaryData)
}

private fun rotate(inputImage: IImagingCoreAPI.Image, api: IImagingCoreAPI, angle: Int) {
    val rotateOperation = api.createRotateOperation()
    rotateOperation.Angle = angle
    rotateOperation.apply(inputImage)
}

private fun scaleBitmap(inputBitmap: Bitmap, maxImageSize: Int): Bitmap {
    val scaleFactor = getScaleFactor(
        imageSize = inputBitmap.size,
        maxImageSize = maxImageSize,
    )
    // The sizes are truncated by toInt, so neither side exceeds max. A null config falls back to
    // ARGB_8888.
    val scaledBitmap = Bitmap.createBitmap(
        /* width = */ (inputBitmap.width * scaleFactor).toInt(),
        /* height = */ (inputBitmap.height * scaleFactor).toInt(),
        /* config = */ inputBitmap.config ?: Bitmap.Config.ARGB_8888
    )

    val canvas = Canvas(scaledBitmap)
    val matrix = Matrix()
    matrix.setScale(scaleFactor, scaleFactor)
    // The filter flag gives smoother sampling while the matrix shrinks the image.
    canvas.drawBitmap(inputBitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG))
    return scaledBitmap
}

/**
 * Only images larger than max on some side are scaled; smaller ones are returned as the same
 * instance.
 */
private fun scaleBitmapIfNeeded(inputBitmap: Bitmap, maxImageSize: Int): Bitmap =
    if (inputBitmap.width > maxImageSize ||
        inputBitmap.height > maxImageSize
    ) {
        scaleBitmap(inputBitmap, maxImageSize)
    } else {
        inputBitmap
    }
