/*
 * Wraps a scrolling list in a rubber-band layout, masks the children so they fade out toward the
 * top and bottom edges, and draws an attached scrollbar controller and passes touches to it. Fade
 * geometry is rebuilt lazily: size, padding and fade-size changes only set bits in dirtyFlags, and
 * the next masked dispatchDraw rebuilds the marked gradient shaders. The scrollbar is drawn after
 * the children and outside the masking layer, so it is not faded. Touches reach the controller
 * only while scrollbarEnabled is true.
 */
package dralalio.launcher.scrollbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.min

import app.purchase.ThemeUtils

import dralalio.launcher.R
import dralalio.launcher.ui.RubberBandLayout

class ScrollbarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RubberBandLayout(context, attrs, defStyle) {

    /**
     * This only gates touch handling; the scrollbar is still drawn when it is false.
     */
    var scrollbarEnabled = true
    var scrollbar: ScrollbarController? = null

    val textColorOnWallpaper = ThemeUtils.getColor(context, R.attr.onWallpaperColor)
    val textShadowColorOnWallpaper = ThemeUtils.getColor(context, R.attr.shadowColorOnWallpaper)
    val isOnWallpaperDark = ThemeUtils.getBoolean(context, R.attr.isOnWallpaperDark)

    private var hasTopFade = true
    private var hasBottomFade = true
    private var topFadeSize = 200
    private var bottomFadeSize = 200

    /**
     * With DST_IN, the children already drawn stay visible only as far as these gradients are
     * opaque: black keeps them and transparent erases them.
     */
    private val topFadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomFadePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val topFadeRect = Rect()
    private val bottomFadeRect = Rect()

    /**
     * Bit set of SCROLL_FADE_TOP and SCROLL_FADE_BOTTOM marking shaders that must be rebuilt
     * before the next masked draw.
     */
    private var dirtyFlags = 0

    init {
        // A ViewGroup skips its own drawing by default; without this, draw() and the scrollbar
        // painted in it would not run.
        setWillNotDraw(false)

        // Both fades start enabled at 200 px, so both shaders are marked for the first draw.
        if (hasTopFade && topFadeSize > 0) {
            dirtyFlags = dirtyFlags or SCROLL_FADE_TOP
        }
        if (hasBottomFade && bottomFadeSize > 0) {
            dirtyFlags = dirtyFlags or SCROLL_FADE_BOTTOM
        }

        val xferMode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        topFadePaint.xfermode = xferMode
        bottomFadePaint.xfermode = xferMode
    }

    private fun updateBottomFade() {
        val viewH = height
        val paddingStart = paddingLeft
        val paddingEnd = paddingRight

        val contentH = viewH - paddingTop - paddingBottom

        // The fade never exceeds the height inside the padding: with 200 px requested and 150 px
        // of content height, the rect is 150 px tall and ends at the bottom padding edge.
        val fadeHeight = min(bottomFadeSize, contentH)

        val fadeX = paddingStart
        val fadeY = viewH - paddingBottom - fadeHeight
        val fadeW = width - paddingEnd

        bottomFadeRect.set(fadeX, fadeY, fadeW, fadeY + fadeHeight)

        val fadeSx = fadeX.toFloat()
        val fadeSy = fadeY.toFloat()
        val fadeEx = fadeX.toFloat()
        val fadeEy = (fadeY + fadeHeight).toFloat()
        // Start and end share an x, so the gradient is vertical: black at the rect's top, a partly
        // transparent stop at one third, and fully transparent at the bottom edge.
        val fadeShader = LinearGradient(fadeSx, fadeSy, fadeEx, fadeEy,
                bottomFadeColors, bottomFadePositions, Shader.TileMode.CLAMP)
        bottomFadePaint.shader = fadeShader
    }

    private fun updateTopFade() {
        val viewH = height
        val paddingStart = paddingLeft
        val paddingTop = paddingTop
        val paddingEnd = paddingRight

        val contentH = viewH - paddingTop - paddingBottom

        val fadeHeight = min(topFadeSize, contentH)

        val fadeX = paddingStart
        val fadeY = paddingTop
        val fadeW = width - paddingEnd

        // Mirrors updateBottomFade but is anchored at the top padding, so the rect starts at
        // paddingTop and extends fadeHeight down.
        topFadeRect.set(fadeX, fadeY, fadeW, fadeY + fadeHeight)

        val fadeSx = fadeX.toFloat()
        val fadeSy = fadeY.toFloat()
        val fadeEx = fadeX.toFloat()
        val fadeEy = (fadeY + fadeHeight).toFloat()
        val fadeShader = LinearGradient(fadeSx, fadeSy, fadeEx, fadeEy,
                topFadeColors, topFadePositions, Shader.TileMode.CLAMP)
        topFadePaint.shader = fadeShader
    }


    /**
     * Only a changed size marks its fade dirty, and a size of zero turns that fade off. The
     * invalidate also fires for bits still pending from earlier changes.
     */
    fun setFadeSizes(topSize: Int, bottomSize: Int) {
        if (topFadeSize != topSize) {
            topFadeSize = topSize
            hasTopFade = topSize != 0
            dirtyFlags = dirtyFlags or SCROLL_FADE_TOP
        }
        if (bottomFadeSize != bottomSize) {
            bottomFadeSize = bottomSize
            hasBottomFade = bottomSize != 0
            dirtyFlags = dirtyFlags or SCROLL_FADE_BOTTOM
        }
        if (dirtyFlags != 0) {
            invalidate()
        }
    }


    override fun dispatchDraw(canvas: Canvas) {
        val width = width
        val height = height

        val needsFade = hasTopFade || hasBottomFade

        // Dirty bits stay set on this path, so the shaders are rebuilt on the first draw that does
        // apply a fade.
        if (visibility != View.VISIBLE || width == 0 || height == 0 || !needsFade) {
            // No fade to apply: draw the children normally.
            super.dispatchDraw(canvas)
            return
        }

        // Rebuild the fade shaders that were marked dirty.
        if ((dirtyFlags and SCROLL_FADE_TOP) == SCROLL_FADE_TOP) {
            dirtyFlags = dirtyFlags and SCROLL_FADE_TOP.inv()
            updateTopFade()
        }
        if ((dirtyFlags and SCROLL_FADE_BOTTOM) == SCROLL_FADE_BOTTOM) {
            dirtyFlags = dirtyFlags and SCROLL_FADE_BOTTOM.inv()
            updateBottomFade()
        }

        // The full-size offscreen layer confines DST_IN to the children drawn into it;
        // restoreToCount then composites the masked result onto the real canvas.
        val count = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)

        super.dispatchDraw(canvas)

        // The size check also skips a negative size, which would leave hasTopFade true.
        if (hasTopFade && topFadeSize > 0) {
            canvas.drawRect(topFadeRect, topFadePaint)
        }

        if (hasBottomFade && bottomFadeSize > 0) {
            canvas.drawRect(bottomFadeRect, bottomFadePaint)
        }

        canvas.restoreToCount(count)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The scrollbar is drawn after super.draw, so it sits above the already masked children
        // and is not faded.
        scrollbar?.draw(canvas)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (scrollbarEnabled) {
            scrollbar?.apply {
                val x = ev.x
                // A touch on the handle's side or left of the track is claimed for the scrollbar;
                // otherwise the rubber-band layout decides. With no controller, or with scrolling
                // disabled, the layout's own interception is never consulted and false is
                // returned.
                if (isOnHandleSide(x) || isLeftOfTrack(x) || super.onInterceptTouchEvent(ev)) {
                    return true
                }
            }

        }
        return false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scrollbar?.apply {
            onSizeChanged(w, h, oldw, oldh)
        }
        // Size changed: the fade rects need updating.
        if (h != oldh || w != oldw) {
            // Both rects depend on width and height, so any resize marks both; the controller
            // receives the new size first.
            dirtyFlags = dirtyFlags or (SCROLL_FADE_TOP or SCROLL_FADE_BOTTOM)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Invalidating after a consumed event redraws the scrollbar, since it is painted in this
        // view's draw().
        if (scrollbarEnabled && scrollbar?.onTouchEvent(ev) == true) {
            invalidate()
            return true
        }
        return super.onTouchEvent(ev)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        if (paddingTop != top) {
            dirtyFlags = dirtyFlags or SCROLL_FADE_TOP
        }
        // Each rect spans the width between left and right padding, so a horizontal change marks
        // both fades.
        if (paddingLeft != left || paddingRight != right) {
            dirtyFlags = dirtyFlags or (SCROLL_FADE_TOP or SCROLL_FADE_BOTTOM)
        }
        if (paddingBottom != bottom) {
            dirtyFlags = dirtyFlags or SCROLL_FADE_BOTTOM
        }
        super.setPadding(left, top, right, bottom)
    }

    companion object {
        /**
         * The top gradient runs from transparent at the edge, through a partly transparent stop,
         * to black at the inner end. The bottom arrays mirror this, so in both the middle stop
         * lies about two thirds of the way in from the edge.
         */
        private val topFadeColors = intArrayOf(Color.TRANSPARENT,
                (Color.BLACK and 0x50000000.toInt()),
                Color.BLACK)

        private val topFadePositions = floatArrayOf(0f, .66f, 1f)

        private val bottomFadeColors = intArrayOf(Color.BLACK,
                (Color.BLACK and 0x50000000.toInt()),
                Color.TRANSPARENT)

        private val bottomFadePositions = floatArrayOf(0f, .33f, 1f)


        /**
         * These are the bits used in dirtyFlags.
         */
        private const val SCROLL_FADE_TOP = 1
        private const val SCROLL_FADE_BOTTOM = 1 shl 1
    }

    /**
     * The list's overscroll is shown by this layout's rubber band, so the list's own edge effects
     * draw nothing.
     */
    fun createEdgeEffectFactory(): RecyclerView.EdgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect =
            object : EdgeEffect(view.context) {
                // Returning false also tells the list that the effect needs no further animation
                // frames.
                override fun draw(canvas: Canvas): Boolean = false
            }
    }
}
