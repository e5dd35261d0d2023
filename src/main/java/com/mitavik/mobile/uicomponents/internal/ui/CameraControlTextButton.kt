/*
 * Extends the image button with a single-line label placed to the start of the icon, with both
 * centred vertically against the end edge. The init re-lays the inherited imageView after adding
 * the label, so the parent's top-centre placement is replaced here.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.mitavik.mobile.uicomponents.R

internal open class CameraControlTextButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CameraControlButton(context, attrs, defStyleAttr) {

    private val textView: TextView

    init {
        textView = TextView(context)
        val size = resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_size)
        val layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        // The end margin equals the icon width, so the label ends where the icon begins; the start
        // margin reuses the icon's top-margin dimension as spacing.
        layoutParams.marginEnd = size
        layoutParams.marginStart =
            textView.resources.getDimensionPixelSize(R.dimen.uic_checkable_button_image_top_margin)
        textView.layoutParams = layoutParams
        textView.setLines(1)
        addView(textView)
        val imageParams = FrameLayout.LayoutParams(size, size)
        imageParams.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        imageView.layoutParams = imageParams
    }

    fun setText(text: CharSequence) {
        textView.text = text
    }

    fun setTextColor(@ColorRes colorRes: Int) {
        val color = ContextCompat.getColor(context, colorRes)
        textView.setTextColor(color)
    }
}
