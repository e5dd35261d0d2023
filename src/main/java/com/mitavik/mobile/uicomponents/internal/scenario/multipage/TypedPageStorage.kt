/*
 * Gives typed read and write access to per-page data kept in a blob store, where each page id
 * holds separate byte arrays under fixed string keys. Integers, sizes and boundary points are
 * written as big-endian ints through ByteBuffer, the document size as two floats, and bitmaps as
 * JPEG produced by the imaging core API and decoded back with BitmapFactory. Each loader checks
 * the blob length against the layout its writer produces and yields null, or DocumentSize.ANY,
 * when the blob is absent or has another length. A page id comes from create() and is then passed
 * to every store and load call.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.WorkerThread
import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario.DocumentSize
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Adds no caching: every call goes straight to rawPageStorage, and imageEditor is used only to
 * rotate bitmaps and to reach the imaging API for JPEG export.
 */
internal class TypedPageStorage(
    private val rawPageStorage: MultiPageImageCaptureScenario.PageStorage,
    private val imageEditor: ImageEditor
) {
    @WorkerThread
    fun clear() = rawPageStorage.clear()

    @WorkerThread
    fun create(): String = rawPageStorage.create()

    @WorkerThread
    fun delete(id: String) = rawPageStorage.delete(id)

    @WorkerThread
    fun list(): List<String> = rawPageStorage.getPages()

    @WorkerThread
    fun loadBoundary(id: String): List<ImmutablePoint>? =
        loadBoundary(id, BOUNDARY_KEY)

    /**
     * Reads width then height as two 4-byte floats, the order storeDocumentSize writes them; a
     * missing blob and a blob whose length is not 8 both fall back to DocumentSize.ANY, so this
     * never returns null.
     */
    @WorkerThread
    fun loadDocumentSize(id: String): DocumentSize =
        rawPageStorage.load(id, DOCUMENT_SIZE_KEY)?.let { blob ->
            if (blob.size == DOCUMENT_SIZE_BYTES) {
                val buffer = ByteBuffer.wrap(blob)
                DocumentSize(buffer.float, buffer.float)
            } else {
                null // Incorrect blob size
            }
        } ?: DocumentSize.ANY

    @WorkerThread
    fun loadImage(id: String): Bitmap? =
        rawPageStorage.load(id, IMAGE_KEY)?.let { blob ->
            BitmapFactory.decodeByteArray(blob, 0, blob.size)
        }

    /**
     * Accepts only a 4-byte blob; any other length reads as null, the same as a missing index.
     */
    @WorkerThread
    fun loadIndex(id: String): Int? =
        rawPageStorage.load(id, INDEX_KEY)?.let { blob ->
            if (blob.size == INTEGER_BYTES)
                ByteBuffer.wrap(blob).int
            else
                null // Incorrect blob size
        }

    @WorkerThread
    fun loadOrder(id: String): Int? =
        rawPageStorage.load(id, ORDER_KEY)?.let { blob ->
            if (blob.size == INTEGER_BYTES)
                ByteBuffer.wrap(blob).int
            else
                null // Incorrect blob size
        }

    @WorkerThread
    fun loadOriginalBoundary(id: String): List<ImmutablePoint>? =
        loadBoundary(id, ORIGINAL_BOUNDARY_KEY)

    @WorkerThread
    fun loadOriginalImage(id: String): Bitmap? =
        rawPageStorage.load(id, ORIGINAL_IMAGE_KEY)?.let { blob ->
            BitmapFactory.decodeByteArray(blob, 0, blob.size)
        }

    @WorkerThread
    fun loadRotatedOriginalImage(id: String, rotationAngle: Int? = null): Bitmap? {
        // Returns null when no original image is stored, before any angle lookup is done.
        val bitmap = loadOriginalImage(id) ?: return null
        // An explicit rotationAngle takes precedence over the stored angle, and 0 is used when
        // neither exists; for example, passing 90 ignores a stored 180.
        val angle = rotationAngle ?: loadRotationAngle(id) ?: 0
        return if (angle != 0) {
            imageEditor.rotateBitmap(bitmap, angle).also {
                // Recycles the decoded source once rotateBitmap has produced its result, so only
                // the returned bitmap is handed to the caller.
                bitmap.recycle()
            }
        } else {
            bitmap
        }
    }

    @WorkerThread
    fun loadRotationAngle(id: String): Int? =
        rawPageStorage.load(id, ROTATION_ANGLE_KEY)?.let { blob ->
            if (blob.size == INTEGER_BYTES)
                ByteBuffer.wrap(blob).int
            else
                null // Incorrect blob size
        }

    @WorkerThread
    fun loadSize(id: String): ImmutableSize? =
        rawPageStorage.load(id, SIZE_KEY)?.let { blob ->
            if (blob.size == SIZE_BYTES) {
                val buffer = ByteBuffer.wrap(blob)
                // Reads width before height to match storeSize; a stored 1200 by 1600 comes back
                // as ImmutableSize(1200, 1600) only when the blob is exactly 8 bytes.
                ImmutableSize(buffer.int, buffer.int)
            } else {
                null // Incorrect blob size
            }
        }

    @WorkerThread
    fun storeBoundary(id: String, boundary: List<ImmutablePoint>?) =
        storeBoundary(id, BOUNDARY_KEY, boundary)

    @WorkerThread
    fun storeDocumentSize(id: String, documentSize: DocumentSize) {
        val byteBuffer = ByteBuffer.allocate(DOCUMENT_SIZE_BYTES)
        byteBuffer
            .putFloat(documentSize.width)
            .putFloat(documentSize.height)
        rawPageStorage.store(id, DOCUMENT_SIZE_KEY, byteBuffer.array())
    }

    @WorkerThread
    fun storeImage(id: String, bitmap: Bitmap?) {
        val imageData = getImageBytes(bitmap)
        rawPageStorage.store(id, IMAGE_KEY, imageData)
    }

    @WorkerThread
    fun storeIndex(id: String, index: Int) {
        val byteBuffer = ByteBuffer.allocate(INTEGER_BYTES)
        byteBuffer.putInt(index)
        rawPageStorage.store(id, INDEX_KEY, byteBuffer.array())
    }

    @WorkerThread
    fun storeOrder(id: String, order: Int) {
        val byteBuffer = ByteBuffer.allocate(INTEGER_BYTES)
        byteBuffer.putInt(order)
        rawPageStorage.store(id, ORDER_KEY, byteBuffer.array())
    }

    @WorkerThread
    fun storeOriginalBoundary(id: String, boundary: List<ImmutablePoint>?) =
        storeBoundary(id, ORIGINAL_BOUNDARY_KEY, boundary)

    @WorkerThread
    fun storeOriginalImage(id: String, image: Bitmap?) {
        val imageData = getImageBytes(image)
        rawPageStorage.store(id, ORIGINAL_IMAGE_KEY, imageData)
    }

    @WorkerThread
    fun storeRotationAngle(id: String, rotationAngle: Int) {
        val byteBuffer = ByteBuffer.allocate(INTEGER_BYTES)
        byteBuffer.putInt(rotationAngle)
        rawPageStorage.store(id, ROTATION_ANGLE_KEY, byteBuffer.array())
    }

    @WorkerThread
    fun storeSize(id: String, size: ImmutableSize?) {
        if (size == null) {
            // A null size is passed through as a null blob rather than being encoded.
            rawPageStorage.store(id, SIZE_KEY, null)
        } else {
            val byteBuffer = ByteBuffer.allocate(SIZE_BYTES)
            byteBuffer
                .putInt(size.width)
                .putInt(size.height)
            rawPageStorage.store(id, SIZE_KEY, byteBuffer.array())
        }
    }

    private fun loadBoundary(id: String, key: String): List<ImmutablePoint>? =
        rawPageStorage.load(id, key)?.let { blob ->
            if (blob.size == BOUNDARY_BYTES) {
                val boundary = ArrayList<ImmutablePoint>()
                val byteBuffer = ByteBuffer.wrap(blob)
                repeat(BOUNDARY_COUNT) {
                    // Reads x before y for each point, matching the order storeBoundary writes
                    // them, so points come back in the order they were stored.
                    boundary.add(ImmutablePoint(byteBuffer.int, byteBuffer.int))
                }
                boundary
            } else {
                null // Incorrect blob size
            }
        }

    private fun storeBoundary(id: String, key: String, boundary: List<ImmutablePoint>?) {
        // A null boundary is passed through as a null blob, which skips the point-count check.
        if (boundary == null) {
            rawPageStorage.store(id, key, null)
        } else {
            // Throws IllegalStateException for any list that does not have four points, before
            // anything is written, so a wrong-length list never reaches the store.
            check(boundary.size == BOUNDARY_COUNT) { "boundary size isn't $BOUNDARY_COUNT" }

            val byteBuffer = ByteBuffer.allocate(BOUNDARY_BYTES)
            for (point in boundary) {
                byteBuffer
                    .putInt(point.x)
                    .putInt(point.y)
            }
            rawPageStorage.store(id, key, byteBuffer.array())
        }
    }

    /**
     * Returns null for a null bitmap, which storeImage and storeOriginalImage then pass on as the
     * blob.
     */
    private fun getImageBytes(image: Bitmap?) =
        image?.let {
            ByteArrayOutputStream().use { stream ->
                imageEditor.useApi { api ->
                    convertBitmapToBytes(api, stream, image)
                }
                // Reads the stream only after useApi has returned, by which point the export
                // operation's use block has already closed it.
                stream.toByteArray()
            }
        }

    private fun convertBitmapToBytes(api: IImagingCoreAPI, stream: ByteArrayOutputStream, image: Bitmap) {
        api.createExportToJpgOperation(stream).use { exportOperation ->
            exportOperation.Compression = IImagingCoreAPI.ExportOperation.Compression.Low
            exportOperation.addPage(image)
        }
    }

    companion object {
        private const val BOUNDARY_KEY = "boundary"
        private const val ORIGINAL_BOUNDARY_KEY = "original_boundary"
        private const val DOCUMENT_SIZE_KEY = "document_size"
        private const val IMAGE_KEY = "image"
        private const val ORIGINAL_IMAGE_KEY = "original_image"
        private const val INDEX_KEY = "index"
        private const val ORDER_KEY = "order"
        private const val ROTATION_ANGLE_KEY = "rotation_angle"
        private const val SIZE_KEY = "size"

        private const val BOUNDARY_COUNT = 4

        private const val FLOAT_BYTES = Float.SIZE_BYTES
        private const val INTEGER_BYTES = Int.SIZE_BYTES

        /**
         * Four points times two ints times 4 bytes gives 32; the float pair for the document size
         * and the int pair for the size give 8 bytes each.
         */
        private const val BOUNDARY_BYTES = BOUNDARY_COUNT * 2 * INTEGER_BYTES
        private const val DOCUMENT_SIZE_BYTES = 2 * FLOAT_BYTES
        private const val SIZE_BYTES = 2 * INTEGER_BYTES
    }
}
