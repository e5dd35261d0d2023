/*
 * Keeps an ordered list of captured document pages in memory, mirrored in page storage. Public
 * methods run on the main thread and only queue work with the task scheduler. The background
 * handlers change storage and the list while holding the lock, then queue results back to
 * main-thread handlers, which call weakly held callbacks or the registered listeners. The order
 * policy decides how pages are ranked: either by an index the caller supplies, or by a running
 * order counter that is saved per page. initialize starts the scheduler and queues the first load
 * from storage, and release stops the scheduler.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import androidx.annotation.GuardedBy
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryRotation
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.scenario.common.toFullDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.ui.immutableSize
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class PageRepository(
    private val pageStorage: TypedPageStorage,
    private val imageLoader: ImageLoader,
    private val imageEditor: ImageEditor,
    isOrdered: Boolean
) {

    private val taskScheduler = PageRepositoryTaskScheduler(
        ::savePageOnBackground,
        ::initializePagesListOnBackground,
        ::clearPagesOnBackground,
        ::rotatePageClockwiseOnBackground,
        ::deletePageFromPageStorageOnBackground,
        ::cropPageOnBackground,
        ::loadPagesOnBackground,

        ::sendPagesFirstTimeToListenersOnBackground,

        ::onImageSavedOnMain,
        ::onPagesUpdatedOnMain,
        ::onSavePageCroppedOnMain,
        ::onPageCroppedOnMain,
        ::onPagesLoadedOnMain,
        ::sendPagesFirstTimeToListenersOnMain
    )
    /**
     * Every background handler takes this lock before it reads or replaces pages, writes storage
     * or changes the order counter, so those steps never interleave.
     */
    private val lock = ReentrantLock()
    @GuardedBy("lock")
    private var pages = emptyList<Page>()
    /**
     * When isOrdered is true, pages keep the index the caller gives them. Otherwise a counter
     * hands each new page the next order value, and list positions are rebuilt from those orders.
     */
    private val orderPolicy = if (isOrdered) OrderPolicy.PageIndex else OrderPolicy.PageOrder()
    /**
     * This set is read and changed only by main-thread methods, so it takes no lock. Insertion
     * order decides the order of notifications, and adding a listener twice has no effect.
     */
    private val listenerSet: MutableSet<UpdateListener> = LinkedHashSet()

    sealed class OrderPolicy {
        class PageOrder : OrderPolicy() {
            /**
             * Holds the next order value for a new page. After a load it is the highest stored
             * order plus one, and initPages resets it to 0.
             */
            var counter = 0
        }

        object PageIndex : OrderPolicy()
    }

    interface SaveCallback {
        @MainThread
        fun onPageSaved(pageId: String, pages: List<Page>)

        @MainThread
        fun onImageCropped(image: Bitmap)
    }

    interface PageCroppedCallback {
        fun onPageCropped()
    }

    interface UpdateListener {

        @MainThread
        fun onPagesUpdated(pages: List<Page>)
    }

    interface LoadPageCallback {

        @MainThread
        fun onPageLoaded(page: Page?)
    }

    @MainThread
    fun initialize() {
        taskScheduler.initialize()
        taskScheduler.scheduleInitializePageListOnBackground()
    }

    @MainThread
    fun release() {
        taskScheduler.release()
    }

    @MainThread
    fun addListener(listener: UpdateListener) {
        listenerSet.add(listener)
        // The listener is held weakly while the first delivery waits in the queue. On the main
        // thread it is called only if it is still in listenerSet, so a listener removed before
        // then receives nothing.
        val info = PageRepositoryTaskScheduler.SendPagesFirstTimeInfo(WeakReference(listener))
        taskScheduler.scheduleSendPagesFirstTimeToListenersOnBackground(info)
    }

    @MainThread
    fun removeListener(listener: UpdateListener) {
        listenerSet.remove(listener)
    }

    @MainThread
    fun save(
        capturePageInfo: CapturePageInfo,
        image: Bitmap,
        boundary: List<ImmutablePoint>?,
        saveCallback: WeakReference<SaveCallback>
    ) {
        // saveInternal checks info.retakePageId to decide between overwriting an existing page and
        // creating a new one in storage.
        val info = PageRepositoryTaskScheduler.SavePageInfo(
            capturePageInfo.pageId,
            capturePageInfo.captureIndex,
            image,
            boundary,
            capturePageInfo.documentSize,
            saveCallback
        )
        taskScheduler.scheduleSaveOnBackground(info)
    }
    @MainThread
    fun loadPage(pageId: String, callbackWeakRef: WeakReference<LoadPageCallback>) {
        val info = PageRepositoryTaskScheduler.LoadPageInfo(pageId, callbackWeakRef)
        taskScheduler.scheduleLoadPageOnBackground(info)

    }

    @MainThread
    fun clear() {
        taskScheduler.scheduleClearPagesOnBackground()
    }

    @MainThread
    fun deletePage(pageId: String) {
        taskScheduler.scheduleDeletePageOnBackground(pageId)
    }

    @MainThread
    fun cropPage(pageId: String, documentBoundaryData: DocumentBoundaryData, callbackWeakRef: WeakReference<PageCroppedCallback>) {
        taskScheduler.scheduleCropPageOnBackground(PageRepositoryTaskScheduler.CropPageInfo(pageId, documentBoundaryData, callbackWeakRef))
    }
    @MainThread
    fun rotatePageClockwise(pageId: String) {
        taskScheduler.scheduleRotatePageClockwiseOnBackground(pageId)
    }
    @WorkerThread
    private fun initializePagesListOnBackground() {
        lock.withLock {
            // Both loaders replace pages completely. Any page whose metadata cannot be read is
            // deleted from storage instead of being loaded.
            when (val policy = orderPolicy) {
                is OrderPolicy.PageOrder -> loadPagesByOrder(policy)
                OrderPolicy.PageIndex -> loadPagesByIndex()
            }
            // Listeners are notified even when loading failed, in which case they receive an empty
            // list.
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    /**
     * Each page gets its index from storage, and pages are sorted by it. If pageStorage.list()
     * throws, the result is an empty list.
     */
    private fun loadPagesByIndex() {
        pages = try {
            pageStorage.list()
                .mapNotNull { loadPageFromStorage(it, null) }
                .sortedBy { it.index }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load pages list", e)
            emptyList()
        }
    }

    /**
     * Pages are sorted by stored order, then numbered by position. For example, stored orders 0, 3
     * and 7 give pages with indices 0, 1 and 2, and the counter becomes 8. Gaps left by deletions
     * disappear from the indices but stay in storage.
     */
    private fun loadPagesByOrder(order: OrderPolicy.PageOrder) {
        val currentCounter = try {
            pageStorage.list()
                .mapNotNull { loadPageOrder(it) }
                .sortedBy { it.second }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load pages list", e)
            emptyList()
        }
        if (currentCounter.isNotEmpty()) {
            order.counter = currentCounter.last().second + 1
        }
        pages = currentCounter
            .mapIndexedNotNull { index, (pageId, _) -> loadPageFromStorage(pageId, index) }
    }

    /**
     * A page whose order is missing or unreadable is deleted from storage and skipped.
     */
    private fun loadPageOrder(pageId: String): Pair<String, Int>? = try {
        val order = pageStorage.loadOrder(pageId) ?: error("Failed to load order")
        pageId to order
    } catch (e: Exception) {
        Logger.e(TAG, "Failed to load metadata $pageId", e)
        pageStorage.delete(pageId)
        null
    }

    /**
     * A non-null index replaces the stored one, which is how order-based loading assigns
     * positions. If the index, either boundary or the size is missing, the whole page is deleted.
     * Both boundary objects share the one stored image size.
     */
    private fun loadPageFromStorage(pageId: String, index: Int?): Page? = try {
        val pageIndex = index ?: pageStorage.loadIndex(pageId) ?: error("Failed to load index")
        val boundary = pageStorage.loadBoundary(pageId) ?: error("Failed to load boundaries")
        val originalBoundary = pageStorage.loadOriginalBoundary(pageId)
            ?: error("Failed to load original boundaries")
        val size = pageStorage.loadSize(pageId) ?: error("Failed to load image size")
        Page(
            pageId,
            DocumentBoundaryData(boundary, size),
            DocumentBoundaryData(originalBoundary, size),
            pageStorage.loadDocumentSize(pageId),
            pageIndex
        )
    } catch (e: Exception) {
        Logger.e(TAG, "Failed to load metadata $pageId", e)
        pageStorage.delete(pageId)
        null
    }

    @WorkerThread
    private fun savePageOnBackground(info: PageRepositoryTaskScheduler.SavePageInfo) {
        lock.withLock {
            try {
                val (boundary, croppedImage) = crop(
                    info.boundary,
                    info.documentSize,
                    info.image,
                    info.saveCallback
                )
                saveInternal(info, boundary, croppedImage)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to save image $info", e)
            }
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @WorkerThread
    private fun clearPagesOnBackground() {
        lock.withLock {
            try {
                // Even if clearing storage fails, the in-memory list is emptied and the counter is
                // reset.
                pageStorage.clear()
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to clear page storage", e)
            }
            initPages()
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @WorkerThread
    private fun deletePageFromPageStorageOnBackground(pageId: String) {
        lock.withLock {
            try {
                pageStorage.delete(pageId)

            } catch (e: Exception) {
                Logger.e(TAG, "Failed to delete image $pageId", e)
            }
            // The page is removed from memory even when deleting it from storage threw an
            // exception.
            pages = deletePageInternal(pageId)
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @WorkerThread
    private fun cropPageOnBackground(info: PageRepositoryTaskScheduler.CropPageInfo) {
        lock.withLock {
            // This return leaves the whole function; withLock still releases the lock. An unknown
            // page id produces no callback and no listener update.
            val page = pages.firstOrNull { it.pageId == info.pageId } ?: return
            val pageId = info.pageId
            val data = info.documentBoundaryData.documentBoundary
            try {
                // A page without an original image is skipped the same way, with no notification.
                val original = pageStorage.loadRotatedOriginalImage(pageId) ?: return@withLock
                // The crop starts from the original image rotated to the page's current angle, so
                // the new boundary must be in those rotated coordinates. Only the current boundary
                // is replaced; the original boundary is kept.
                val image = imageEditor.cropBitmap(original, data, page.documentSize)
                pageStorage.storeImage(pageId, image)
                imageLoader.storeSavedPage(pageId, image)
                pageStorage.storeBoundary(pageId, data)
                val newPage = page.copy(documentBoundaryData = info.documentBoundaryData)
                pages = replacePage(newPage)
                // The crop callback runs only on success, but listeners are notified whether or
                // not the crop succeeded.
                taskScheduler.schedulePageCroppedOnMain(PageRepositoryTaskScheduler.PageCroppedEvent(newPage, info.callback))
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to crop page $pageId", e)
            }
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @WorkerThread
    private fun loadPagesOnBackground(info: PageRepositoryTaskScheduler.LoadPageInfo) {
        lock.withLock {
            // For an unknown id the callback receives null.
            val page = pages.firstOrNull { it.pageId == info.pageId }
            val event = PageRepositoryTaskScheduler.PageLoadedEvent(page, info.loadCallbackWeakReference)
            taskScheduler.schedulePagesLoadedOnMain(event)
        }
    }

    @WorkerThread
    fun resetOnBackground() {
        lock.withLock {
            initPages()
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @WorkerThread
    fun deletePageOnBackground(pageId: String) {
        lock.withLock {
            pages = deletePageInternal(pageId)
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @WorkerThread
    private fun rotatePageClockwiseOnBackground(pageId: String) {
        lock.withLock {
            val page = pages.firstOrNull { it.pageId == pageId }
            if (page != null) {
                try {
                    // A missing angle counts as 0. Each call adds 90 and wraps around, so 270
                    // becomes (270 + 90) % 360 = 0.
                    val previousRotation = pageStorage.loadRotationAngle(pageId) ?: 0
                    val rotation = (previousRotation + 90) % 360
                    // Both rotated boundaries are written to storage before the images are
                    // rotated. The angle and size are stored after that, and the in-memory page is
                    // replaced last.
                    val newData = rotateBoundaryData(page, pageId)
                    val newOriginalData = rotateOriginalBoundaryData(page, pageId)
                    rotateImages(pageId, rotation, newData)
                    pageStorage.storeRotationAngle(pageId, rotation)
                    pageStorage.storeSize(pageId, newData.size)
                    pages = replacePage(
                        page.copy(
                            documentBoundaryData = newData,
                            originalDocumentBoundaryData = newOriginalData
                        )
                    )
                } catch (e: Exception) {
                    Logger.e(TAG, "Failed to rotate page $pageId", e)
                }
                // An unknown page id leaves the list unchanged and sends no update.
                taskScheduler.schedulePagesUpdatedOnMain(pages)
            }
        }
    }
    private fun rotateImages(pageId: String, rotation: Int, newData: DocumentBoundaryData) {
        // Loads the original image rotated to the new angle and crops it with the rotated
        // boundary, all within one imageEditor API session. The rotated original is recycled once
        // the crop is done. If no original exists, the cropped image and cache are not updated,
        // but the rest of the rotation goes ahead.
        imageEditor.useApi { api ->
            val rotatedOriginal = pageStorage.loadRotatedOriginalImage(pageId, rotation)
            if (rotatedOriginal != null) {
                val size = pageStorage.loadDocumentSize(pageId)
                val croppedImage =
                    imageEditor.cropBitmap(
                        rotatedOriginal,
                        newData.documentBoundary,
                        size,
                        api
                    )
                rotatedOriginal.recycle()
                pageStorage.storeImage(pageId, croppedImage)
                imageLoader.storeSavedPage(pageId, croppedImage)
            }
        }
    }

    private fun rotateOriginalBoundaryData(page: Page, pageId: String): DocumentBoundaryData {
        val originalOldData = page.originalDocumentBoundaryData
        val originalNewData = DocumentBoundaryRotation.rotateClockwise(originalOldData)
        pageStorage.storeOriginalBoundary(pageId, originalNewData.documentBoundary)
        return originalNewData
    }

    private fun rotateBoundaryData(page: Page, pageId: String): DocumentBoundaryData {
        val oldData = page.documentBoundaryData
        val newData = DocumentBoundaryRotation.rotateClockwise(oldData)
        pageStorage.storeBoundary(pageId, newData.documentBoundary)
        return newData
    }

    /**
     * Clears memory only. Resetting the counter to 0 means the next new page receives order 0.
     */
    private fun initPages() {
        pages = emptyList()
        val policy = orderPolicy
        if (policy is OrderPolicy.PageOrder) {
            policy.counter = 0
        }
    }

    /**
     * With PageIndex, the remaining pages keep their indices, so deleting the page with index 1
     * from 0, 1, 2 leaves 0, 2. With PageOrder, the survivors are renumbered by position, giving
     * 0, 1. With PageIndex an unknown id returns the same list.
     */
    private fun deletePageInternal(pageId: String) = when (val policy = orderPolicy) {
        OrderPolicy.PageIndex -> {
            val index = pages.indexOfFirst { it.pageId == pageId }
            if (index >= 0 && pages.size > index) {
                val newPages = pages.toMutableList()
                newPages.removeAt(index)
                newPages
            } else {
                pages
            }
        }
        is OrderPolicy.PageOrder -> pages
            .filter { it.pageId != pageId }
            .mapIndexed { i, page -> page.copy(index = i) }
    }

    /**
     * Returns a new list instead of changing the current one, so a list already passed to a queued
     * event is not altered afterwards. An unknown id returns pages unchanged.
     */
    private fun replacePage(page: Page): List<Page> {
        val index = pages.indexOfFirst { it.pageId == page.pageId }
        return if (index >= 0 && pages.size > index) {
            val newPages = pages.toMutableList()
            newPages[index] = page
            newPages
        } else {
            pages
        }
    }

    private fun saveInternal(
        info: PageRepositoryTaskScheduler.SavePageInfo,
        boundary: List<ImmutablePoint>,
        croppedImage: Bitmap
    ) {
        val image = info.image
        // A retake keeps its page id and its stored index or order; a new page gets a fresh id
        // from storage. The full uncropped image is stored, and the rotation is reset to 0.
        val pageId = info.retakePageId ?: pageStorage.create()
        pageStorage.storeOriginalImage(pageId, image)
        pageStorage.storeRotationAngle(pageId, 0)
        if (info.retakePageId == null) {
            when (val policy = orderPolicy) {
                OrderPolicy.PageIndex -> pageStorage.storeIndex(pageId, info.index)
                is OrderPolicy.PageOrder -> {
                    // The postfix ++ stores the current value before incrementing. A counter of 5
                    // stores order 5 and leaves the counter at 6. The in-memory page still uses
                    // info.index.
                    val order = policy.counter++
                    pageStorage.storeOrder(pageId, order)
                }
            }
        }
        // The stored size is measured from the full image, not the cropped one, so the boundary is
        // measured in that image's coordinates.
        val size = image.immutableSize
        pageStorage.storeSize(pageId, size)
        pageStorage.storeDocumentSize(pageId, info.documentSize)
        pageStorage.storeImage(pageId, croppedImage)
        imageLoader.storeSavedPage(pageId, croppedImage)
        val newBoundariesData = boundary.let { DocumentBoundaryData(it, size) }
        pageStorage.storeBoundary(pageId, boundary)
        // A freshly saved page starts with its current and original boundary equal.
        pageStorage.storeOriginalBoundary(pageId, boundary)

        val newPage = Page(
            pageId,
            newBoundariesData,
            newBoundariesData,
            info.documentSize,
            info.index)
        pages = savePage(newPage)
        taskScheduler.schedulePageSavedEventOnMain(PageRepositoryTaskScheduler.PageSavedEvent(pageId, pages, info.saveCallback))
    }

    /**
     * A null boundary means the boundary covers the full image, and the image itself is passed on
     * uncropped. The cropped-image event is queued before anything is stored, so the callback can
     * receive it even if saving fails later.
     */
    private fun crop(
        boundary: List<ImmutablePoint>?,
        documentSize: ImageCaptureScenario.DocumentSize,
        image: Bitmap,
        saveCallback: WeakReference<SaveCallback>
    ): Pair<List<ImmutablePoint>, Bitmap> {
        val (newBoundary, croppedImage) = if (boundary != null) {
            val croppedImage = imageEditor.cropBitmap(image, boundary, documentSize)
            boundary to croppedImage
        } else {
            image.immutableSize.toFullDocumentBoundary() to image
        }
        val event = PageRepositoryTaskScheduler.SavePageCroppedEvent(croppedImage, saveCallback)
        taskScheduler.scheduleSavePageCroppedEventOnMain(event)
        return newBoundary to croppedImage
    }

    /**
     * A page with an existing id is replaced in place; any other page is inserted in index order.
     */
    private fun savePage(newPage: Page) = pages
        .toMutableList()
        .apply {
            val index = pages.indexOfFirst { it.pageId == newPage.pageId }
            if (index >= 0 && pages.size > index) {
                this[index] = newPage
            } else {
                addNewPage(newPage, this)
            }
        }

    private fun addNewPage(newPage: Page, pages: MutableList<Page>) {
        // Inserts the new page before the first page with a higher index. For indices 0, 2 and 5,
        // a new page with index 3 goes at position 2, giving 0, 2, 3, 5. If no page has a higher
        // index, including when an equal index already exists, the page is appended.
        val index = this.pages.indexOfFirst { it.index > newPage.index }
        if (index >= 0 && this.pages.size > index) {
            pages.add(index, newPage)
        } else {
            pages.add(newPage)
        }
    }

    @WorkerThread
    private fun sendPagesFirstTimeToListenersOnBackground(info: PageRepositoryTaskScheduler.SendPagesFirstTimeInfo) {
        lock.withLock {
            // The page list is read under the lock, so the new listener receives the list as it
            // stands once earlier background changes have finished.
            val event = PageRepositoryTaskScheduler.SendPagesFirstTimeEvent(pages, info.listenerWeakRef)
            taskScheduler.scheduleSendPagesFirstTimeToListenersOnMain(event)
        }
    }

    @MainThread
    private fun notifyListeners(pages: List<Page>) {
        // Listeners are called in the order they were added, all with the same list instance.
        for (listener in listenerSet) {
            listener.onPagesUpdated(pages)
        }
    }

    @MainThread
    private fun onImageSavedOnMain(event: PageRepositoryTaskScheduler.PageSavedEvent) {
        // If the callback has already been garbage-collected, the event is dropped.
        val saveCallback = event.saveCallback.get()
        saveCallback?.onPageSaved(event.pageId, event.pages)
    }

    @MainThread
    private fun onPagesUpdatedOnMain(pages: List<Page>) {
        notifyListeners(pages)
    }

    @MainThread
    private fun onSavePageCroppedOnMain(info: PageRepositoryTaskScheduler.SavePageCroppedEvent) {
        val callback = info.callback.get()
        callback?.onImageCropped(info.croppedImage)
    }

    @MainThread
    private fun onPageCroppedOnMain(info: PageRepositoryTaskScheduler.PageCroppedEvent) {
        val callback = info.callback.get()
        callback?.onPageCropped()
    }


    @MainThread
    private fun onPagesLoadedOnMain(info: PageRepositoryTaskScheduler.PageLoadedEvent) {
        val callback = info.loadCallbackWeakReference.get()
        callback?.onPageLoaded(info.page)
    }

    @MainThread
    private fun sendPagesFirstTimeToListenersOnMain(info: PageRepositoryTaskScheduler.SendPagesFirstTimeEvent) {
        val listener = info.listenerWeakRef.get()
        // The listenerSet check skips listeners that were removed while this event was waiting in
        // the queue.
        if (listener != null && listenerSet.contains(listener)) {
            listener.onPagesUpdated(info.pages)
        }
    }

    companion object {
        private const val TAG = "PageRepository"
    }
}
