/*
 * Stores extra permission names and a permission result callback set through the public extended
 * settings, and hands both to internal code through getAdditionalPermissions and callback.
 */
package com.mitavik.mobile.uicomponents.internal

import androidx.core.app.ActivityCompat
import com.mitavik.mobile.uicomponents.CaptureView

/**
 * Implementation of [CaptureView.ExtendedSettings].
 */
internal class ExtendedSettingsImpl : CaptureView.ExtendedSettings {
    /**
     * Stays null until setRequestPermissionsResultCallback is called, and callback returns it as
     * is.
     */
    private var permissionCallback: ActivityCompat.OnRequestPermissionsResultCallback? = null

    /**
     * Starts empty, so getAdditionalPermissions returns an empty array until
     * setAdditionalPermissions replaces it.
     */
    private var additionalPermissions = arrayOf<String>()

    fun getAdditionalPermissions() = additionalPermissions

    override fun setAdditionalPermissions(permissions: Array<String>) {
        additionalPermissions = permissions
    }

    override fun setRequestPermissionsResultCallback(callback: ActivityCompat.OnRequestPermissionsResultCallback) {
        permissionCallback = callback
    }

    val callback get() = permissionCallback

}
