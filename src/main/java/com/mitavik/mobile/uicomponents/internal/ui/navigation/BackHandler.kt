package com.mitavik.mobile.uicomponents.internal.ui.navigation

/**
 * A screen that may handle the back button; true means it did.
 */
interface BackHandler {
    fun backHandled(): Boolean
}
