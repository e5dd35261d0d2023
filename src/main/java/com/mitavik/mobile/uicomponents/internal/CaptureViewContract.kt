/*
 * The calls a presenter makes on the capture view: showing or hiding the camera state messages,
 * showing permission dialogs, opening settings, showing timed tips and closing dialogs, plus the
 * root layout the view exposes.
 */
package com.mitavik.mobile.uicomponents.internal

import android.widget.FrameLayout

/**
 * The capture view as its presenter drives it.
 */
interface CaptureViewContract {
    val rootLayout: FrameLayout

    fun showCameraInitializing()

    fun showCameraError()

    fun showCameraNeedPermission()

    fun hideCameraNeedPermission()

    fun showPermissionRationaleDialog()

    fun showGrantPermissionInSettingsDialog()

    fun openPermissionSettings()

    fun showTemporaryTip(tip: String, duration: Long)

    fun dismissAllDialogs()
}
