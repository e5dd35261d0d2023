/*
 * Extension helpers for view visibility, a dimmed non-clickable state, and offsetting FrameLayout
 * children by the system window insets.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout

@SuppressLint("RtlHardcoded")
internal fun View.applyWindowInsetsToFrameLayoutChild(margin: Rect, windowInsets: WindowInsets) {
    val layoutParams = this.layoutParams as? FrameLayout.LayoutParams
        ?: throw IllegalArgumentException("The function is only applied to a FrameLayout child")
    // Only the edges named by the gravity get margin plus inset, and centred or unset axes keep
    // their margins; for example, TOP with margin 16 and inset 24 gives a topMargin of 40.
    when (layoutParams.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
        Gravity.TOP -> layoutParams.topMargin = margin.top + windowInsets.systemWindowInsetTop
        Gravity.BOTTOM -> layoutParams.bottomMargin = margin.bottom + windowInsets.systemWindowInsetBottom
    }
    when (layoutParams.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
        Gravity.LEFT -> layoutParams.leftMargin = margin.left + windowInsets.systemWindowInsetLeft
        Gravity.RIGHT -> layoutParams.rightMargin = margin.right + windowInsets.systemWindowInsetRight
    }
    // Reassigning the params makes the view request a new layout with the changed margins.
    this.layoutParams = layoutParams
}

internal fun View.setVisible(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

internal fun View.setInvisible(isInvisible: Boolean) {
    visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
}

internal fun View.setEnabledState(enabled: Boolean) {
    // Only alpha and clickability change; isEnabled is left as it is.
    alpha = if (enabled) 1f else 0.5f
    isClickable = enabled
}
