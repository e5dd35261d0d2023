/*
 * Forwards every camera settings call to a settings object held only through a weak reference, so
 * this wrapper never keeps that object alive; once it is collected, each call throws
 * IllegalStateException instead of acting.
 */
package com.mitavik.mobile.uicomponents.internal

import com.mitavik.mobile.uicomponents.CaptureView
import java.lang.ref.WeakReference

internal class CameraSettingsWeakRef(settings: CaptureView.CameraSettings) : CaptureView.CameraSettings {
    private val settingsRef = WeakReference(settings)
    
    private inline fun <T> wrap(call: (CaptureView.CameraSettings) -> T): T {
        // The reference is read again on each call, so a wrapper kept after its settings are gone
        // fails on first use rather than reaching a stale object.
        val settings = settingsRef.get() ?: throw IllegalStateException("Camera settings should not be stored")
        return call(settings)
    }
    
    override fun getResolution() = wrap { it.getResolution() }
    
    override fun setResolution(resolution: CaptureView.CameraSettings.Resolution) = wrap { it.setResolution(resolution) }
    
    override fun hasFlashlight() = wrap { it.hasFlashlight() }
    
    override fun isFlashlightEnabled() = wrap { it.isFlashlightEnabled() }
    
    override fun setFlashlightEnabled(isEnabled: Boolean) = wrap { it.setFlashlightEnabled(isEnabled) }
    
}
