/*
 * Reports whether the device declares the camera flash system feature, which it checks through the
 * given context's package manager.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.content.Context
import android.content.pm.PackageManager

internal class FlashlightFeature(private val context: Context) {
    fun hasFlashlight(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }
}
