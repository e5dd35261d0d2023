/*
 * Loads page bitmaps off the main thread and reports each outcome back on the main thread.
 * Main-thread callers post a request through backgroundHandler. The worker thread reads the bitmap
 * from pageStorage, or from an in-memory cache first for Result requests. It then posts a success
 * or failure event through mainHandler, which invokes the weakly held Callback. initialize must
 * run before any request, and release ends all further delivery.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.collection.LruCache
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.lang.ref.WeakReference

internal class ImageLoader(
    private val pageStorage: TypedPageStorage
) {
    private class CacheImageInfo(val image: Bitmap)

    /**
     * Entries are weighed by bitmap byte count, so maxSize is a byte budget, not an entry count;
     * for example, a 256 MB heap limit gives a 32 MB cache.
     */
    private class MemoryCappedCache(maxSize: Int) : LruCache<String, CacheImageInfo>(maxSize) {
        override fun sizeOf(key: String, value: CacheImageInfo): Int {
            return value.image.byteCount
        }
    }

    interface Callback {

        @MainThread
        fun onLoaded(pageId: String, image: Bitmap)

        @MainThread
        fun onLoadFailed(pageId: String)

    }

    /**
     * The subtype picks the source: Result may be served from the cache, while Original always
     * reads the rotated original from pageStorage.
     */
    sealed class LoadImageInfo(
        val pageId: String,
        val callbackWeakRef: WeakReference<Callback>
    ) {
        class Result(
            pageId: String,
            callbackWeakRef: WeakReference<Callback>
        ) : LoadImageInfo(pageId, callbackWeakRef)

        class Original(
            pageId: String,
            callbackWeakRef: WeakReference<Callback>
        ) : LoadImageInfo(pageId, callbackWeakRef)
    }

    private class ImageLoadedEvent(
        val pageId: String,
        val callbackWeakRef: WeakReference<Callback>,
        val image: Bitmap
    )

    private class ImageNotLoadedEvent(
        val pageId: String,
        val callbackWeakRef: WeakReference<Callback>
    )

    // Cache capacity in bytes: an eighth of the heap limit.
    private val imageCache = MemoryCappedCache((Runtime.getRuntime().maxMemory() / 8).toInt())

    private var handlerThread: HandlerThread? = null

    /**
     * The worker thread reads this field when posting results, while initialize and release write
     * it on the main thread, so writes must be visible across threads.
     */
    @Volatile
    private var mainHandler: Handler? = null

    private var backgroundHandler: Handler? = null

    /**
     * Runs on the image loader thread. Returning true marks the message as consumed, and any
     * unknown what value throws.
     */
    private fun handleMessageBackground(message: Message): Boolean {
        return when (message.what) {
            LOAD_IMAGE_MESSAGE_WHAT, LOAD_ORIGINAL_MESSAGE_WHAT -> {
                loadBitmap(message.obj as ImageLoader.LoadImageInfo)
                true
            }
            else -> throw IllegalStateException("Unknown background handler what")
        }
    }

    private fun handleMessageOnMainThread(message: Message): Boolean {
        return when (message.what) {
            IMAGE_LOADED_EVENT_MESSAGE_WHAT -> {
                imageLoaded(message.obj as ImageLoadedEvent)
                true
            }
            IMAGE_NOT_LOADED_EVENT_MESSAGE_WHAT -> {
                imageNotLoaded(message.obj as ImageNotLoadedEvent)
                true
            }
            else -> throw IllegalStateException("Unknown main handler what")
        }
    }

    @MainThread
    private fun imageLoaded(event: ImageLoadedEvent) {
        // If the callback has already been garbage-collected, the result is dropped, so a pending
        // load never keeps the callback reachable.
        val callback = event.callbackWeakRef.get()
        callback?.onLoaded(event.pageId, event.image)
    }

    @MainThread
    private fun imageNotLoaded(event: ImageNotLoadedEvent) {
        val callback = event.callbackWeakRef.get()
        callback?.onLoadFailed(event.pageId)
    }

    @WorkerThread
    private fun loadBitmap(info: LoadImageInfo) {
        val bitmap = loadPageImage(info.pageId, info)

        if (bitmap != null) {
            scheduleBitmapLoadedOnMain(info.pageId, info.callbackWeakRef, bitmap)
        } else {
            scheduleBitmapNotLoadedOnMain(info.pageId, info.callbackWeakRef)
        }
    }

    /**
     * A cache hit skips storage, and a bitmap read from storage is not added to the cache. Any
     * exception is logged and becomes null, which loadBitmap reports through onLoadFailed.
     */
    private fun loadPageImage(pageId: String, info: LoadImageInfo): Bitmap? {
        return try {
            when (info) {
                is LoadImageInfo.Result -> {
                    imageCache.get(pageId)?.image ?: pageStorage.loadImage(pageId)
                }
                is LoadImageInfo.Original -> {
                    pageStorage.loadRotatedOriginalImage(pageId)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load page $pageId", e)
            null
        }
    }

    private fun scheduleBitmapLoadedOnMain(
        pageId: String,
        callbackWeakRef: WeakReference<Callback>,
        bitmap: Bitmap
    ) {
        val message = Message.obtain()
        message.what = IMAGE_LOADED_EVENT_MESSAGE_WHAT
        message.obj = ImageLoadedEvent(pageId, callbackWeakRef, bitmap)
        // If release has already run, mainHandler is null and the message is never sent, so the
        // callback hears nothing.
        mainHandler?.sendMessage(message)
    }

    private fun scheduleBitmapNotLoadedOnMain(
        pageId: String,
        callbackWeakRef: WeakReference<Callback>
    ) {
        val message = Message.obtain()
        message.what = IMAGE_NOT_LOADED_EVENT_MESSAGE_WHAT
        message.obj = ImageNotLoadedEvent(pageId, callbackWeakRef)
        mainHandler?.sendMessage(message)
    }

    @MainThread
    fun initialize() {
        val handlerThread = HandlerThread("image loader thread")
        handlerThread.start()

        // Binds both handlers to this instance's dispatch methods. Each handler receives only the
        // what codes it handles.
        mainHandler = Handler(Looper.getMainLooper(), ::handleMessageOnMainThread)
        backgroundHandler = Handler(handlerThread.looper, ::handleMessageBackground)
        this.handlerThread = handlerThread
    }

    @MainThread
    fun load(pageId: String, callbackWeakRef: WeakReference<Callback>) {
        val message = Message.obtain()
        message.what = LOAD_IMAGE_MESSAGE_WHAT
        message.obj = LoadImageInfo.Result(pageId, callbackWeakRef)
        // Before initialize or after release, backgroundHandler is null, so the request is dropped
        // and no callback fires.
        backgroundHandler?.sendMessage(message)
    }

    @MainThread
    fun loadOriginal(pageId: String, callbackWeakRef: WeakReference<Callback>) {
        val message = Message.obtain()
        message.what = LOAD_ORIGINAL_MESSAGE_WHAT
        message.obj = LoadImageInfo.Original(pageId, callbackWeakRef)
        backgroundHandler?.sendMessage(message)
    }

    @MainThread
    fun release() {
        backgroundHandler = null
        mainHandler = null
        // Quitting the looper discards requests that are still queued, so their callbacks are
        // never invoked.
        handlerThread?.quit()
        handlerThread = null
    }

    @AnyThread
    fun storeSavedPage(savedPageId: String, image: Bitmap) {
        // This is the only place the cache is filled. A later load of the same id returns this
        // bitmap without reading storage. Adding it may evict the least recently used bitmaps
        // until the total size fits the byte budget.
        imageCache.put(savedPageId, CacheImageInfo(image))
    }

    companion object {
        private const val TAG = "ImageLoader"

        /**
         * Both handlers share this numbering, so all four values must stay distinct.
         */
        private const val LOAD_IMAGE_MESSAGE_WHAT = 0
        private const val IMAGE_LOADED_EVENT_MESSAGE_WHAT = 1
        private const val IMAGE_NOT_LOADED_EVENT_MESSAGE_WHAT = 2
        private const val LOAD_ORIGINAL_MESSAGE_WHAT = 3
    }
}
