/*
 * Draws a looping three-dot progress animation. While enabled, each onDraw computes the frame from
 * the wall clock and posts the next frame, so the view keeps redrawing itself. A one-second cycle
 * is split into eight states, and each frame interpolates every dot's radius and alpha from the
 * current state toward the next one. Disabling stops the loop because onDraw returns before
 * drawing or posting another frame.
 */
package com.mitavik.mobile.uicomponents.internal.ui.tipview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import java.util.concurrent.TimeUnit

internal class ThreeDotsProgressView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attributeSet, defStyleAttr) {

    private val paint = Paint()
    private val circlePoint = PointF()

    private var isAnimationEnabled = false

    init {
        paint.apply {
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.FILL
        }
    }

    private var animationProgress = 0f
    private var stateIndex = 0
    private var nextStateIndex = 0
    private var stateProgress = 0f
    private var circleRadius = 0f
    private var circleAlpha = 0
    /**
     * Largest dot radius, 4 dp rounded to pixels; at density 2 this is 8 px.
     */
    private val fullCircleSize = Math.round(4 * context.resources.displayMetrics.density)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isAnimationEnabled) {
            return
        }
        drawAnimationState(canvas)
        // Requests the next frame; this runs only while enabled, so the loop ends after disabling.
        postInvalidateOnAnimation()
    }

    private fun drawAnimationState(canvas: Canvas) {
        // The first dot is centered at one sixth of the width, and each later dot is shifted right
        // by width / 3, giving centers near 1/6, 1/2 and 5/6.
        circlePoint.x = width / 6f
        circlePoint.y = height / 2f
        // At 730 ms into the cycle, progress is 0.73, so stateIndex is 5 (0.73 * 8 = 5.84) and
        // nextStateIndex is 6.
        animationProgress = (System.currentTimeMillis() % ANIMATION_TIME).toFloat() / ANIMATION_TIME
        stateIndex = (animationProgress * STATES.size).toInt()
        // Wraps from the last state back to state 0.
        nextStateIndex = (stateIndex + 1) % STATES.size
        // With 125 ms per state, 730 % 125 = 105 gives 0.84, matching the fractional part of 5.84.
        stateProgress =
            (System.currentTimeMillis() % STATE_ANIMATION_TIME).toFloat() / STATE_ANIMATION_TIME
        for (circleIndex in 0..2) {
            val circleState = STATES[stateIndex][circleIndex]
            val nextCircleState = STATES[nextStateIndex][circleIndex]
            // Linear blend; for dot 0 going from 0.5 to 0.125 at 0.84, the size is 0.5 * 0.16 +
            // 0.125 * 0.84 = 0.185, which is 1.48 px at 8 px full size.
            circleRadius =
                circleState.sizeFraction * (1f - stateProgress) + nextCircleState.sizeFraction * stateProgress
            circleRadius *= fullCircleSize
            // In the same example, alpha is 255 * 0.16 + 0 * 0.84 = 40.8, rounded to 41.
            circleAlpha =
                Math.round(circleState.alpha * (1f - stateProgress) + nextCircleState.alpha * stateProgress)
            // Overrides the alpha part of any color set through setColor.
            paint.alpha = circleAlpha
            canvas.drawCircle(circlePoint.x, circlePoint.y, circleRadius, paint)
            circlePoint.x += width / 3
        }
    }

    fun setAnimationEnabled(isAnimationEnabled: Boolean) {
        this.isAnimationEnabled = isAnimationEnabled
        // Triggers a draw so the loop starts, or so the next draw comes out empty after disabling.
        postInvalidateOnAnimation()
    }

    fun setColor(@ColorInt color: Int) {
        // Causes no redraw by itself, so the new color appears only on the next drawn frame.
        paint.color = color
    }

    /**
     * alpha runs from 0 to 255 and defaults to fully opaque; sizeFraction is scaled by
     * fullCircleSize.
     */
    private class CircleState(val sizeFraction: Float, val alpha: Int = 255)

    companion object {
        private val ANIMATION_TIME = TimeUnit.SECONDS.toMillis(1)
        /**
         * Each row is one state and each column one dot; row 0 hides all three dots, and the
         * larger sizes move from left to right.
         */
        private val STATES = listOf(
            listOf(CircleState(.125f, 0), CircleState(.125f, 0), CircleState(.125f, 0)),
            listOf(CircleState(.5f), CircleState(.125f, 0), CircleState(.125f, 0)),
            listOf(CircleState(.75f), CircleState(.5f), CircleState(.125f, 0)),
            listOf(CircleState(1f), CircleState(.75f), CircleState(.5f)),
            listOf(CircleState(.75f), CircleState(1f), CircleState(.75f)),
            listOf(CircleState(.5f), CircleState(.75f), CircleState(1f)),
            listOf(CircleState(.125f, 0), CircleState(.5f), CircleState(.75f)),
            listOf(CircleState(.125f, 0), CircleState(.125f, 0), CircleState(.5f))
        )
        /**
         * 1000 ms / 8 states = 125 ms per state.
         */
        private val STATE_ANIMATION_TIME = ANIMATION_TIME / STATES.size
    }
}
