/*
 * Holds mutable capture-screen UI settings and pushes each change to one optional listener. Every
 * setter, including setWindowInsets, stores the new value first and then calls notifyListener, so
 * the listener reads the updated state from the instance it receives. Registering a listener does
 * not replay current values; it only hears later changes.
 */
package com.mitavik.mobile.uicomponents.internal

import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTexturePosition

internal class UISettings(val xmlUISettings: XmlUISettings) : CaptureView.UISettings {
    private var listener: Listener? = null

    /**
     * Runs synchronously inside whichever setter triggered it, and does nothing while no listener
     * is set.
     */
    private fun notifyListener() {
        listener?.onChange(this)
    }

    /**
     * Null until setWindowInsets is first called, so windowInsets can be null.
     */
    private var insets: WindowInsets? = null

    // Hands out a copy so callers cannot change the stored insets
    val windowInsets: WindowInsets?
        get() = insets?.let { WindowInsets(it) }

    fun setWindowInsets(insets: WindowInsets) {
        this.insets = insets
        notifyListener()
    }

    /**
     * Replaces any earlier listener, since only one is kept; passing null stops notifications.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    interface Listener {
        fun onChange(uiSettings: UISettings)
    }

    override var theme: CaptureView.UISettings.Theme = CaptureView.UISettings.Theme.LIGHT
        set(value) {
            // There is no equality check, so assigning the same theme again still notifies the
            // listener; the setters below behave the same way.
            field = value
            notifyListener()
        }

    override var isFlashlightButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var isCaptureButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var isGalleryButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var isAutoCaptureButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var isCancelButtonVisible: Boolean = true
        set(value) {
            field = value
            notifyListener()
        }

    override var customColor: Int? = null
        set(value) {
            field = value
            notifyListener()
        }

    var cameraPosition: AutoFitTexturePosition? = null
        set(value) {
            field = value
            notifyListener()
        }
}
