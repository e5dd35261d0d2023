/*
 * Builds a camera control as a FrameLayout whose background is a per-instance copy of the button
 * drawable, with a fixed-size square icon pinned to the top centre. setColor recolors the
 * background fill and setImageResWithTint swaps and tints the icon. Subclasses add their own
 * children and may reposition the protected imageView.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.mitavik.mobile.uicomponents.R

internal open class CameraControlButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Protected so that subclasses can replace its layout params after this init has run.
     */
    protected val imageView: ImageView

    private val backgroundGradientDrawable: GradientDrawable

    init {
        setBackgroundResource(R.drawable.uic_checkable_button)
        // Requires the resource to be a GradientDrawable; mutate() stops setColor from recoloring
        // other buttons that share the same resource.
        backgroundGradientDrawable = background as GradientDrawable
        backgroundGradientDrawable.mutate()

        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        val imageSize = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_size)
        val layoutParams = FrameLayout.LayoutParams(imageSize, imageSize)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        layoutParams.topMargin =
            resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_top_margin)
        imageView.layoutParams = layoutParams
        addView(imageView)
    }

    fun setColor(@ColorRes colorRes: Int) {
        val color = ContextCompat.getColor(context, colorRes)
        backgroundGradientDrawable.setColor(color)
    }

    open fun setImageResWithTint(@DrawableRes drawableRes: Int, @ColorRes colorRes: Int) {
        imageView.setImageResource(drawableRes)
        val tint = ContextCompat.getColor(context, colorRes)
        // ColorStateList.valueOf gives one tint for every state and replaces any tint the image
        // had.
        imageView.imageTintList = ColorStateList.valueOf(tint)
    }
}
