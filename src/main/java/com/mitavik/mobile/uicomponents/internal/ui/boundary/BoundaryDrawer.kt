/*
 * Renders a scanning overlay onto a canvas. The overlay is a translucent, outlined quadrilateral
 * that glides toward each newly reported document boundary, plus four rotated copies of a tinted
 * corner marker that fade in and out. Callers on the UI thread switch among three states with
 * setShowCornersTip, setShowBoundary and setHideAll. Those calls only record targets, start times
 * and fade direction; draw then computes each frame from the wall clock, so it must be called
 * repeatedly for either animation to advance. updateSettings rebuilds the colors and the marker
 * bitmap from new settings.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.util.Size
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.UiThread
import androidx.core.content.ContextCompat
import com.mitavik.mobile.uicomponents.R
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Draws document boundary and corner tips on the canvas
 */
internal class BoundaryDrawer(
    private val context: Context,
    canvas: Canvas,
    private var settings: BoundaryViewSettings
) {
    /**
     * Inset in pixels from each corner, added on top of the system window insets, at which the
     * markers are placed.
     */
    private val cornerTipMargin: Float

    /**
     * Reset and rebuilt on every boundary draw rather than allocated per frame.
     */
    private val boundaryPath = Path()
    private val strokePaint = Paint()
    private val fillPaint = Paint()
    private val cornersTipPaint = Paint()

    /**
     * Captured once at construction; the corner rotations and the boundary scaling use these, so
     * canvases later passed to draw are expected to match this size.
     */
    private val canvasWidth = canvas.width
    private val canvasHeight = canvas.height

    private var cornerTipBitmap: Bitmap

    private var drawState: DrawState

    /**
     * Last interpolated boundary drawn; a new target set mid-glide starts from here, so the shape
     * continues from where it is on screen.
     */
    private var currentShownBoundary: Boundary? = null
    private var wayBeginBoundary: Boundary? = null
    private var wayEndBoundary: Boundary? = null

    /**
     * Millisecond timestamp at which the current glide began.
     */
    private var wayStartTime: Long = 0

    /**
     * Marker opacity in [0, 1]; it persists across state changes, so a reversed fade resumes from
     * the current opacity.
     */
    private var cornersTipAlpha: Float = 0f
    /**
     * Each frame adds or subtracts the elapsed milliseconds divided by this value. For example,
     * fading in from alpha 0.25 sets it to 400 * 0.75 = 300, so a 30 ms frame adds 0.1.
     */
    private var cornersTipAlphaChangeInterval: Long = 0
    private var cornersTipAlphaChangeLastTime: Long = 0
    private var isAppearing: Boolean = false

    init {
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 3f

        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        cornersTipPaint.isAntiAlias = true

        // Loaded before updatePaintsColor; both derive their color from settings.captureColor.
        cornerTipBitmap = loadCornersTipBitmap()

        cornerTipMargin = context.resources.getDimension(R.dimen.uic_corners_tip_margin)

        updatePaintsColor()

        drawState = DrawState.HIDE_ALL
    }

    /**
     * CLEAR mode sets every pixel to transparent, so each frame starts empty.
     */
    private fun clearCanvas(canvas: Canvas) {
        canvas.drawColor(0x0, PorterDuff.Mode.CLEAR)
    }

    private fun drawBoundaryWay(canvas: Canvas) {
        currentShownBoundary = getWayBoundary()
        currentShownBoundary?.also {
            drawCurrentBoundary(it, canvas)
        }
    }

    /**
     * Advances the fade by the time since the previous draw, then stamps the marker at all four
     * corners. The top-left copy is drawn unrotated. Each other copy rotates the canvas about the
     * origin and translates so the rotated origin lands on its corner; its two offsets then run
     * along the rotated axes away from the insets that meet there.
     */
    private fun drawCornersTip(canvas: Canvas) {
        val curTime = getNowTime()
        val cornersTipAlphaTimeSpan = curTime - cornersTipAlphaChangeLastTime
        cornersTipAlphaChangeLastTime = curTime
        // A zero interval, for example fading in when alpha is already 1, applies a full step
        // instead of dividing by zero.
        val deltaAlpha = if (cornersTipAlphaChangeInterval == 0L)
            1f
        else
            cornersTipAlphaTimeSpan.toFloat() / cornersTipAlphaChangeInterval

        cornersTipAlpha = if (isAppearing)
            cornersTipAlpha + deltaAlpha
        else
            cornersTipAlpha - deltaAlpha
        // Clamped so overshoot from a long frame gap cannot leave the [0, 1] range.
        cornersTipAlpha = max(0f, min(1f, cornersTipAlpha))

        cornersTipPaint.alpha = (255 * cornersTipAlpha).toInt()

        // Each inset defaults to 0 when the settings carry no window insets.
        val statusBarHeight = settings.windowInsets?.systemWindowInsetTop ?: 0

        val navigationBarHeight = settings.windowInsets?.systemWindowInsetBottom ?: 0

        val navigationBarWidth = settings.windowInsets?.systemWindowInsetLeft ?: 0

        val navigationBarRight = settings.windowInsets?.systemWindowInsetRight ?: 0

        // Оригинальное изображение угла

        with(canvas) {
            drawBitmap(
                cornerTipBitmap,
                navigationBarWidth.toFloat() + cornerTipMargin,
                statusBarHeight + cornerTipMargin,
                cornersTipPaint
            )
        }

        // Поворот на 90 градусов для отображения в правом-верхнем углу

        with(canvas) {
            save()
            rotate(90f)
            // After a 90° rotation, x runs down the screen and y runs leftward; shifting y by
            // -canvasWidth puts the origin at the top-right corner.
            translate(0f, -canvasWidth.toFloat())
            drawBitmap(
                cornerTipBitmap,
                statusBarHeight + cornerTipMargin,
                navigationBarRight.toFloat() + cornerTipMargin,
                cornersTipPaint
            )
            restore()
        }

        // Поворот на 180 градусов для отображения в правом-нижнем углу

        with(canvas) {
            save()
            rotate(180f)
            // After a 180° rotation, the shift puts the origin at the bottom-right corner, with x
            // measured from the right edge and y from the bottom.
            translate(-canvasWidth.toFloat(), -canvasHeight.toFloat())
            drawBitmap(
                cornerTipBitmap,
                navigationBarRight.toFloat() + cornerTipMargin,
                navigationBarHeight.toFloat() + cornerTipMargin,
                cornersTipPaint
            )
            restore()
        }

        // Поворот на 270 градусов для отображения в левом-нижнем углу

        with(canvas) {
            save()
            rotate(270f)
            // After a 270° rotation, x runs upward from the bottom edge and y runs right from the
            // left edge, with the origin at the bottom-left corner.
            translate(-canvasHeight.toFloat(), 0f)
            drawBitmap(
                cornerTipBitmap,
                navigationBarHeight.toFloat() + cornerTipMargin,
                navigationBarWidth.toFloat() + cornerTipMargin,
                cornersTipPaint
            )
            restore()
        }
    }

    /**
     * Traces TL, TR, BR, BL and back to TL; the fill is drawn before the stroke so the outline
     * sits on top of it.
     */
    private fun drawCurrentBoundary(boundary: Boundary, canvas: Canvas) {
        boundaryPath.reset()
        boundaryPath.moveTo(boundary.topLeft.x.toFloat(), boundary.topLeft.y.toFloat())
        boundaryPath.lineTo(boundary.topRight.x.toFloat(), boundary.topRight.y.toFloat())
        boundaryPath.lineTo(boundary.bottomRight.x.toFloat(), boundary.bottomRight.y.toFloat())
        boundaryPath.lineTo(boundary.bottomLeft.x.toFloat(), boundary.bottomLeft.y.toFloat())
        boundaryPath.lineTo(boundary.topLeft.x.toFloat(), boundary.topLeft.y.toFloat())

        with(canvas) {
            drawPath(boundaryPath, fillPaint)
            drawPath(boundaryPath, strokePaint)
        }
    }

    @ColorInt
    private fun getArgbColor(alpha: Float, @ColorInt color: Int): Int {
        // Keeps the RGB channels and replaces the alpha; for example, 0.32 gives (0.32 *
        // 255).toInt() = 81.
        return Color.argb(
            (alpha * 255).toInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    private fun getNowTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Returns null until setShowBoundary has stored both ends of a glide.
     */
    private fun getWayBoundary(): Boundary? {
        val progress = getWayProgress()
        val boundaryBegin = wayBeginBoundary ?: return null
        val boundaryEnd = wayEndBoundary ?: return null

        return Boundary(
            topLeft = getWayPoint(boundaryBegin.topLeft, boundaryEnd.topLeft, progress),
            topRight = getWayPoint(boundaryBegin.topRight, boundaryEnd.topRight, progress),
            bottomLeft = getWayPoint(boundaryBegin.bottomLeft, boundaryEnd.bottomLeft, progress),
            bottomRight = getWayPoint(boundaryBegin.bottomRight, boundaryEnd.bottomRight, progress)
        )
    }

    /**
     * Linear interpolation rounded to the nearest integer: begin 100, end 200 and progress 0.25
     * give 125.
     */
    private fun getWayCoord(begin: Int, end: Int, progress: Float): Int {
        return Math.round(begin * (1 - progress) + end * progress)
    }

    private fun getWayPoint(begin: Point, end: Point, progress: Float): Point {
        return Point(
            getWayCoord(begin.x, end.x, progress),
            getWayCoord(begin.y, end.y, progress)
        )
    }

    /**
     * @return in [0, 1]
     */
    private fun getWayProgress(): Float {
        // Reaches 1 after BOUNDARY_WAY_TIME (150 ms) and stays there, so the shape then rests on
        // the end boundary.
        return min(1f, (getNowTime() - wayStartTime).toFloat() / BOUNDARY_WAY_TIME)
    }

    private fun loadCornersTipBitmap(): Bitmap {
        return loadVectorDrawableBitmapWithTint(
            R.drawable.uic_ic_corners_tip,
            settings.captureColor
        )
    }

    /**
     * Необходимо загрузить корнерТип с определенным цветом.
     */
    private fun loadVectorDrawableBitmapWithTint(
        @DrawableRes res: Int,
        @ColorRes tintColorRes: Int
    ): Bitmap {
        // Throws IllegalStateException if the drawable resource cannot be resolved.
        val drawable = checkNotNull(ContextCompat.getDrawable(context, res)) { "Can't load corners tip" }
        val tintColor = ContextCompat.getColor(context, tintColorRes)
        drawable.setTint(tintColor)
        // Sized to the drawable's intrinsic pixel size; createBitmap throws if either dimension is
        // not positive.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The fade-out time is proportional to the current opacity: from alpha 0.5 the interval is 400
     * * 0.5 = 200.
     */
    private fun setCornersTipDisappearing() {
        cornersTipAlphaChangeLastTime = getNowTime()
        cornersTipAlphaChangeInterval = (CORNERS_TIP_ALPHA_TIME * cornersTipAlpha).toLong()
        isAppearing = false
    }

    private fun updateCornersTipBitmap() {
        cornerTipBitmap = loadCornersTipBitmap()
    }

    private fun updatePaintsColor() {
        val captureColor = ContextCompat.getColor(context, settings.captureColor)
        strokePaint.color = captureColor
        fillPaint.color = getArgbColor(BOUNDARY_FILL_ALPHA, captureColor)
    }

    /**
     * Markers are drawn in every state, so a fade-out keeps progressing after the state leaves
     * CORNERS_TIP; the boundary is drawn only in BOUNDARY.
     */
    fun draw(canvas: Canvas) {
        clearCanvas(canvas)

        drawCornersTip(canvas)
        when (drawState) {
            DrawState.BOUNDARY -> drawBoundaryWay(canvas)
            else -> Unit
        }
    }

    @UiThread
    fun setHideAll() {
        // Leaving CORNERS_TIP starts a fade-out. Leaving BOUNDARY only stops drawing the shape and
        // leaves the stored glide and the fade untouched.
        when (drawState) {
            DrawState.HIDE_ALL -> {
                /* just ignore it*/
            }
            DrawState.CORNERS_TIP -> {
                setCornersTipDisappearing()
                drawState = DrawState.HIDE_ALL
            }
            DrawState.BOUNDARY -> {
                drawState = DrawState.HIDE_ALL
            }
            else -> throw IllegalStateException("Unknown state")
        }
    }

    @UiThread
    fun setShowBoundary(boundaryData: BoundaryData) {
        // Converts the incoming data into canvas pixel coordinates before any state logic.
        val boundary = BoundaryScaler.scaleBoundary(boundaryData, Size(canvasWidth, canvasHeight))
        when (drawState) {
            // Begin and end are the same boundary, so the shape appears in place with no glide.
            DrawState.HIDE_ALL -> {
                wayBeginBoundary = boundary
                wayEndBoundary = wayBeginBoundary
                wayStartTime = getNowTime()
                drawState = DrawState.BOUNDARY
            }
            DrawState.CORNERS_TIP -> {
                wayBeginBoundary = boundary
                setCornersTipDisappearing()
                wayEndBoundary = wayBeginBoundary
                wayStartTime = getNowTime()
                drawState = DrawState.BOUNDARY
            }
            DrawState.BOUNDARY -> {
                // Glides from the shape last drawn to the new target, or starts in place if
                // nothing has been drawn yet.
                wayBeginBoundary = currentShownBoundary ?: boundary
                wayEndBoundary = boundary
                wayStartTime = getNowTime()
                drawState = DrawState.BOUNDARY
            }
            else -> throw IllegalStateException("Unknown state")
        }
    }

    @UiThread
    fun setShowCornersTip() {
        when (drawState) {
            DrawState.CORNERS_TIP -> {
                /**
                 * Если он уже появился, то мы просто продолжаем его рисовать.
                 */
                drawState = DrawState.CORNERS_TIP
            }
            DrawState.HIDE_ALL -> {
                cornersTipAlphaChangeLastTime = getNowTime()
                // The fade-in time is proportional to the remaining opacity, 1 - alpha.
                cornersTipAlphaChangeInterval =
                    (CORNERS_TIP_ALPHA_TIME * (1 - cornersTipAlpha)).toLong()
                isAppearing = true
                drawState = DrawState.CORNERS_TIP
            }
            DrawState.BOUNDARY -> {
                cornersTipAlphaChangeLastTime = getNowTime()
                cornersTipAlphaChangeInterval =
                    (CORNERS_TIP_ALPHA_TIME * (1 - cornersTipAlpha)).toLong()
                isAppearing = true
                drawState = DrawState.CORNERS_TIP
            }
            else -> throw IllegalStateException("Unknown state")
        }
    }

    /**
     * Replaces the settings and rebuilds the paints and the marker bitmap; the state, opacity and
     * glide are kept.
     */
    fun updateSettings(settings: BoundaryViewSettings) {
        this.settings = settings
        updatePaintsColor()
        updateCornersTipBitmap()
    }

    private enum class DrawState {
        HIDE_ALL, BOUNDARY, CORNERS_TIP
    }

    companion object {
        private const val TAG = "BoundaryDrawer"

        private const val BOUNDARY_FILL_ALPHA = 0.32f

        /**
         * Converting milliseconds to milliseconds leaves the value unchanged, so these are 150 and
         * 400.
         */
        private val BOUNDARY_WAY_TIME = TimeUnit.MILLISECONDS.toMillis(150)
        private val CORNERS_TIP_ALPHA_TIME = TimeUnit.MILLISECONDS.toMillis(400)
    }
}
