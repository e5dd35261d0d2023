/*
 * Adds a checked highlight behind the parent's icon. The highlight is a full-size child view with
 * its own copy of the button drawable, and one color sets both its stroke and its translucent
 * fill. Callers set that color with setCheckedColor and then show or hide the highlight with
 * showEnabled.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.mitavik.mobile.uicomponents.R

internal class CameraCheckableButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CameraControlButton(context, attrs, defStyleAttr) {

    private val checkedView: View

    private val checkedGradientDrawable: GradientDrawable

    init {
        checkedView = View(context)
        checkedView.layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        checkedView.setBackgroundResource(R.drawable.uic_checkable_button)
        // The parent's init has already added imageView, so inserting at index 0 draws this view
        // beneath the icon.
        addView(checkedView, 0)
        // This throws ClassCastException unless the resource is a GradientDrawable; mutate() keeps
        // later stroke and fill changes off other drawables loaded from the same resource.
        checkedGradientDrawable = checkedView.background as GradientDrawable
        checkedGradientDrawable.mutate()
    }

    fun setCheckedColor(@ColorRes colorRes: Int) {
        val color = ContextCompat.getColor(context, colorRes)
        val strokeWidth =
            resources.getDimensionPixelSize(R.dimen.uic_checkable_button_stroke_checked)
        checkedGradientDrawable.setStroke(strokeWidth, color)
        // Fill with the same color at about half opacity
        val fillColor = Color.argb(
            127,
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
        // For example, opaque red 0xFFFF0000 becomes a fill of 0x7FFF0000.
        checkedGradientDrawable.setColor(fillColor)
    }

    fun showEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            checkedView.visibility = VISIBLE
        } else {
            checkedView.visibility = INVISIBLE
        }
    }
}
