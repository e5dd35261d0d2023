package com.mitavik.mobile.uicomponents.internal.ui

import android.view.View

/**
 * Keeps the screen on while the camera runs, through the view's window.
 */
internal class KeepScreenOnSwitcher(private val view: View) {
    fun enable() {
        view.keepScreenOn = true
    }

    fun disable() {
        view.keepScreenOn = false
    }
}
