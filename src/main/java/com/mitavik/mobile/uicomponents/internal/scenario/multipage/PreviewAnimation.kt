package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Shows a saved page flying from the whole view into the page viewer button.
 */
internal object PreviewAnimation {
    private const val DURATION_MILLIS = 400L

    fun startAnimation(context: Context, root: FrameLayout, target: View, bitmap: Bitmap) {
        val imageView = ImageView(context).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        root.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val scale = if (root.width > 0) target.width.toFloat() / root.width else 0f
        val targetCenterX = target.x + target.width / 2f
        val targetCenterY = target.y + target.height / 2f
        imageView.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationX(targetCenterX - root.width / 2f)
            .translationY(targetCenterY - root.height / 2f)
            .alpha(0.3f)
            .setDuration(DURATION_MILLIS)
            .withEndAction { root.removeView(imageView) }
            .start()
    }
}
