/*
 * A TextureView that forwards every public call as a Message to a background AsyncQueue, where the
 * events are handled one at a time. The drawer is created lazily on that thread, the first time a
 * canvas can be locked. Once it exists, a draw message that reposts itself keeps redrawing the
 * view. Show, hide and corners-tip events are retried every 50 ms while no canvas is available
 * yet. textureLifecycleLock is shared by the queue's canvas work and the UI thread's
 * surface-destroyed callback, so the two never overlap.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Message
import android.util.AttributeSet
import android.view.TextureView
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.util.concurrent.locks.ReentrantLock

/**
 * Draws the document boundary and the corner tips.
 * Drawing is done by a dedicated queue named "AsyncDrawQueue" to avoid blocking the UI thread.
 */
internal class BoundaryView(context: Context, attrs: AttributeSet) :
    TextureView(context, attrs), TextureView.SurfaceTextureListener {

    /**
     * Built from the application context rather than the view's context.
     */
    private val asyncDrawQueue = AsyncDrawQueue(context.applicationContext)

    init {
        // Registers this view for its own surface callbacks, and makes the view non-opaque so
        // areas left undrawn stay see-through.
        surfaceTextureListener = this
        isOpaque = false
    }

    /**
     * Shows the given boundary.
     */
    internal fun showBoundary(boundaryData: BoundaryData) {
        Logger.d(TAG, "showBoundary")
        asyncDrawQueue.pushShowBoundaryEvent(boundaryData)
    }

    /**
     * Hides all indicators.
     */
    fun hideAll() {
        Logger.d(TAG, "showBoundary")
        // Like every other request, this only posts an event, so it is applied after any events
        // already queued.
        asyncDrawQueue.pushHideAllEvent()
    }

    /**
     * Shows tips at the corners of the view.
     */
    fun showCornersTip() {
        Logger.d(TAG, "showCornersTip")
        asyncDrawQueue.pushShowCornersTipEvent()
    }

    /**
     * Stops drawing and shuts down the draw queue.
     */
    fun stopAnimation() {
        Logger.d(TAG, "stopAnimation")
        asyncDrawQueue.pushStopAnimationEvent()
    }

    /**
     * Updates boundary view settings.
     * @param settings config for boundary view
     */
    internal fun updateSettings(settings: BoundaryViewSettings) {
        Logger.d(TAG, "updateSettings")
        asyncDrawQueue.pushUpdateSettingsEvent(settings)
    }

    /**
     * Stops async drawing thread with processing events in queue.
     */
    override fun onDetachedFromWindow() {
        Logger.d(TAG, "onDetachedFromWindow")
        // Stopping is posted rather than run inline, so detaching does not wait for the drawing
        // thread.
        stopAnimation()
        super.onDetachedFromWindow()
    }

    /**
     * Held by the queue thread from lockCanvas until unlockCanvasAndPost.
     * onSurfaceTextureDestroyed also takes it briefly, so destruction blocks until any draw in
     * progress has posted its canvas.
     */
    private val textureLifecycleLock = ReentrantLock()

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Logger.d(TAG, "onSurfaceTextureAvailable")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Logger.d(TAG, "onSurfaceTextureDestroyed")
        try {
            textureLifecycleLock.lock()
            Logger.d(TAG, "onSurfaceTextureDestroyed: inside lock")
        } finally {
            textureLifecycleLock.unlock()
        }
        // Returning true lets TextureView release the SurfaceTexture itself once this callback
        // returns.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Logger.d(TAG, "onSurfaceTextureSizeChanged")
        // The queue discards and rebuilds the drawer for the new size.
        asyncDrawQueue.pushSurfaceSizeChangedEvent()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    /**
     * Runs only with a canvas that lockAndDoAction has successfully locked.
     */
    private interface ActionWithCanvas {
        fun doAction(canvas: Canvas)
    }

    /**
     * Events pipeline to update boundary view state and draw it.
     * Events are executed one-by-one in the dedicated own thread.
     */
    private inner class AsyncDrawQueue(val context: Context) : AsyncQueue("AsyncDrawQueue") {
        /**
         * Written on the queue thread. It is null until a canvas is first obtained, and is cleared
         * again by finish and by a size change.
         */
        @Volatile
        var drawer: BoundaryDrawer? = null

        /**
         * Replaced by update events and passed to each newly created drawer, so settings pushed
         * before the drawer exists still take effect.
         */
        @Volatile
        var settings: BoundaryViewSettings = BoundaryViewSettings()

        fun pushStopAnimationEvent() = post(getFinishMessage())
        fun pushShowCornersTipEvent() = post(getShowCornersTipMessage())
        fun pushShowBoundaryEvent(boundaryData: BoundaryData) = post(getShowBoundaryMessage(boundaryData))
        fun pushHideAllEvent() = post(getHideAllMessage())
        fun pushUpdateSettingsEvent(settings: BoundaryViewSettings) = post(getUpdateSettingsMessage(settings))
        fun pushSurfaceSizeChangedEvent() = post(getSurfaceSizeChangedMessage())

        /**
         * If lockCanvas returns null (no surface yet), the drawer stays null and the caller
         * schedules a retry. On success, the first draw message is posted, which starts the redraw
         * loop.
         */
        private fun initDrawerIfNeeded() {
            if (drawer == null) {
                lockAndDoAction(object : ActionWithCanvas {
                    override fun doAction(canvas: Canvas) {
                        Logger.d(TAG, "new drawer created")
                        drawer = BoundaryDrawer(context, canvas, settings)
                    }
                })
                if (drawer != null) {
                    post(getDrawMessage())
                }
            }
        }

        @SuppressLint("WrongThread", "WrongThreadInterprocedural")
        private fun lockAndDoAction(action: ActionWithCanvas) {
            // The canvas is posted only if it was actually locked. The lock is released in
            // finally, even when the action throws.
            var c: Canvas? = null
            try {
                textureLifecycleLock.lock()
                c = lockCanvas()
                if (c != null) {
                    action.doAction(c)
                }
            } finally {
                if (c != null) {
                    unlockCanvasAndPost(c)
                }
                textureLifecycleLock.unlock()
            }
        }

        private fun onDrawMessage() {
            Logger.d(TAG, "onDrawMessage")
            // Reposted before drawing, so the loop keeps going until onSurfaceSizeChanged removes
            // the pending draw message. Draw messages are only ever posted after a drawer has been
            // set.
            val drawMessage: Message = getDrawMessage()
            post(drawMessage)
            lockAndDoAction(object : ActionWithCanvas {
                override fun doAction(canvas: Canvas) {
                    val currentDrawer = drawer
                    if (currentDrawer == null) {
                        throw IllegalStateException("")
                    }
                    currentDrawer.draw(canvas)
                }
            })
        }

        private fun onShowBoundaryMessage(message: Message) {
            Logger.d(TAG, "onShowBoundaryMessage")
            initDrawerIfNeeded()

            // The payload travels in obj. On retry, a new message carrying the same BoundaryData
            // is scheduled 50 ms later, and this repeats until a canvas can be locked.
            val boundaryData = message.obj as BoundaryData
            val _drawer = drawer
            if (_drawer == null) {
                postDelayed(getShowBoundaryMessage(boundaryData), RETRY_DELAY_MILLIS)
            } else {
                _drawer.setShowBoundary(boundaryData)
            }
        }

        private fun onHideAllMessage() {
            Logger.d(TAG, "onHideAllMessage")
            initDrawerIfNeeded()

            val _drawer = drawer
            // Same retry scheme as the boundary event, with no payload.
            if (_drawer == null) {
                postDelayed(getHideAllMessage(), RETRY_DELAY_MILLIS)
            } else {
                _drawer.setHideAll()
            }
        }

        private fun onShowCornersTipMessage() {
            Logger.d(TAG, "onShowCornersTipMessage")
            initDrawerIfNeeded()

            val currentDrawer = drawer
            // Same retry scheme as the boundary event, with no payload.
            if (currentDrawer == null) {
                postDelayed(getShowCornersTipMessage(), RETRY_DELAY_MILLIS)
            } else {
                currentDrawer.setShowCornersTip()
            }
        }

        private fun onFinishMessage() {
            finish()
        }

        private fun onSurfaceSizeChanged() {
            Logger.d(TAG, "onSurfaceSizeChanged")

            val currentDrawer = drawer
            // With no drawer yet there is nothing to rebuild; the next event that needs one will
            // create it at the current size.
            if (currentDrawer == null) return

            // Drops the queued draw of the old drawer before discarding it. initDrawerIfNeeded
            // then creates a new drawer and posts a fresh draw message. If no canvas is available,
            // a hide-all event is retried after 50 ms, and its handler attempts creation again, so
            // the previous boundary is not restored.
            removeMessage(DRAW_MESSAGE_TYPE)
            drawer = null
            initDrawerIfNeeded()
            if (drawer == null) {
                postDelayed(getHideAllMessage(), RETRY_DELAY_MILLIS)
            }
        }

        private fun onUpdateSettings(message: Message) {
            Logger.d(TAG, "onUpdateSettings")
            // Stored first, so a drawer created later picks these settings up even when none
            // exists now.
            settings = message.obj as BoundaryViewSettings
            val currentDrawer = drawer ?: return
            currentDrawer.updateSettings(settings)
        }

        private fun finish() {
            Logger.d(TAG, "finish")
            // Clears the drawer before shutting the queue down.
            drawer = null
            shutdown()
        }

        /**
         * Routes each event by its what code; any code not listed in the companion object throws.
         */
        override fun doInBackground(message: Message) {
            when (message.what) {
                DRAW_MESSAGE_TYPE -> onDrawMessage()
                SHOW_CORNERS_TIP_MESSAGE_TYPE -> onShowCornersTipMessage()
                SHOW_BOUNDARY_MESSAGE_TYPE -> onShowBoundaryMessage(message)
                FINISH_MESSAGE_TYPE -> onFinishMessage()
                SURFACE_SIZE_CHANGED_MESSAGE_TYPE -> onSurfaceSizeChanged()
                UPDATE_SETTINGS_MESSAGE_TYPE -> onUpdateSettings(message)
                HIDE_ALL_MESSAGE_TYPE -> onHideAllMessage()
                else -> throw IllegalStateException("Unknown message type")
            }
        }

        private fun getDrawMessage(): Message {
            // Taken from the shared Message pool. Only what is set here; the boundary and settings
            // builders also put their payload in obj.
            val message: Message = Message.obtain()
            message.what = DRAW_MESSAGE_TYPE
            return message
        }

        private fun getShowCornersTipMessage(): Message {
            val message: Message = Message.obtain()
            message.what = SHOW_CORNERS_TIP_MESSAGE_TYPE
            return message
        }

        private fun getShowBoundaryMessage(boundaryData: BoundaryData): Message {
            val message: Message = Message.obtain()
            message.what = SHOW_BOUNDARY_MESSAGE_TYPE
            message.obj = boundaryData
            return message
        }

        private fun getFinishMessage(): Message {
            val message: Message = Message.obtain()
            message.what = FINISH_MESSAGE_TYPE
            return message
        }

        private fun getSurfaceSizeChangedMessage(): Message {
            val message: Message = Message.obtain()
            message.what = SURFACE_SIZE_CHANGED_MESSAGE_TYPE
            return message
        }

        private fun getUpdateSettingsMessage(settings: BoundaryViewSettings): Message {
            val message: Message = Message.obtain()
            message.what = UPDATE_SETTINGS_MESSAGE_TYPE
            message.obj = settings
            return message
        }

        private fun getHideAllMessage(): Message {
            val message: Message = Message.obtain()
            message.what = HIDE_ALL_MESSAGE_TYPE
            return message
        }
    }

    companion object {
        private const val TAG = "BoundaryView"

        /**
         * Event codes matched in doInBackground; each must stay distinct.
         */
        private const val DRAW_MESSAGE_TYPE = 0
        private const val SHOW_CORNERS_TIP_MESSAGE_TYPE = 1
        private const val SHOW_BOUNDARY_MESSAGE_TYPE = 2
        private const val FINISH_MESSAGE_TYPE = 3
        private const val SURFACE_SIZE_CHANGED_MESSAGE_TYPE = 4
        private const val UPDATE_SETTINGS_MESSAGE_TYPE = 5
        private const val HIDE_ALL_MESSAGE_TYPE = 6
        /**
         * Wait in milliseconds before retrying an event that found no canvas.
         */
        private const val RETRY_DELAY_MILLIS = 50L
    }
}
