package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose swiping can be switched off, e.g. while pages are being changed.
 */
internal class MultiPageViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {
    private var isPagingEnabled = true

    fun setPagingEnabled(isEnabled: Boolean) {
        isPagingEnabled = isEnabled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        isPagingEnabled && super.onInterceptTouchEvent(event)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean =
        isPagingEnabled && super.onTouchEvent(event)
}
