/*
 * Draws the round handle that rides on the scrollbar, showing either the current section's letter
 * centred in the circle or its tinted icon. Callers set a section through setCurrentSection and
 * colours through setColor; each stores state that onDraw reads, then requests a redraw. The
 * handle starts invisible, fades in only when a section appears after none, and hides at once when
 * given null.
 */
package dralalio.launcher.scrollbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import app.purchase.ViewUtils

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ViewUtil

class ScrollbarHandle @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle){
    override fun hasOverlappingRendering() = false

    var scrollManager: ScrollbarPresenter? = null

    /**
     * Holds the shared text size; textPaint copies it and adds the typeface, while handleSize is
     * measured from this paint's metrics.
     */
    private val basePaint: Paint = Paint().apply {
        isAntiAlias = true
        textSize = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_text_size).toFloat()
        textAlign = Paint.Align.LEFT
    }

    private val textPaint: Paint = Paint(basePaint).apply {
        typeface = LauncherApplication.from(context).textRenderer.fontSet.pick(false, true)
    }

    private val bounds = Rect()

    private var currentSection: ScrollSection? = null
    private val alphaAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    private var handleX: Float = 0f
    private var handleY: Float = 0f

    private var handleSize: Float = 0f
    private var color: Int = 0

    init {
        setBackgroundResource(R.drawable.circle_dark_white)

        visibility = View.INVISIBLE

        val resources = context.resources
        val elevation = resources.getDimensionPixelSize(R.dimen.scrollbar_handle_elevation).toFloat()

        basePaint.apply {
            val fontMetrics = basePaint.fontMetrics
            // Icons are drawn as a square 0.8 times the text line height (descent minus ascent),
            // so a 20 px line gives a 16 px icon.
            handleSize = (fontMetrics.descent - fontMetrics.ascent) * .8f
        }

        alphaAnimator.apply {
            duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener { alpha = it.animatedFraction }
        }

        ViewUtils.setViewElevation(this, elevation)

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        currentSection?.apply {
            when(this){
                is AlphabetScrollItem -> {
                    val string = letterString
                    // bounds first holds the canvas clip to get the drawing area and is then
                    // overwritten by the text bounds, so both canvas sizes must be read before
                    // getTextBounds.
                    canvas.getClipBounds(bounds)
                    val cHeight = bounds.height()
                    val cWidth = bounds.width()

                    textPaint.getTextBounds(string, 0, string.length, bounds)
                    // Subtracting the glyph offsets centres the ink rather than the advance: a 100
                    // px canvas with text bounds left 2 and width 40 gives x = 50 - 20 - 2 = 28.
                    val x = cWidth / 2f - bounds.width() / 2f - bounds.left
                    val y = cHeight / 2f + bounds.height() / 2f - bounds.bottom

                    canvas.drawText(string, x, y, textPaint)
                }
                is IconScrollItem -> {
                    getTintedIcon(color)?.apply {
                        // Centres the icon square in the view, shifted one pixel left; nothing is
                        // drawn when no tinted icon is returned.
                        handleX = (width - handleSize) / 2 - 1
                        handleY = ((height - handleSize) / 2)

                        setBounds(handleX.toInt(),
                                handleY.toInt(),
                                (handleX + handleSize).toInt(),
                                (handleY + handleSize).toInt())
                        draw(canvas)
                    }

                }
            }
        }
    }

    fun setColor(bgColor: Int, textColor: Int) {
        // The text colour also tints icons, so one call recolours both kinds of section.
        color = textColor
        ViewUtil.setBackgroundTint(bgColor, this)
        textPaint.color = textColor
        invalidate()
    }

    fun setCurrentSection(section: ScrollSection?) {
        section.apply {
            val lastSection = currentSection
            // This is an identity check, so an equal but distinct section object still replaces
            // the stored one. Moving from one section to another keeps the handle visible without
            // restarting the fade.
            if(lastSection !== this){
                when {
                    this == null -> visibility = View.INVISIBLE
                    lastSection == null -> {
                        // Fade the handle in when it first appears
                        visibility = View.VISIBLE
                        alphaAnimator.start()
                    }
                }
                this@ScrollbarHandle.currentSection = this
            }
            invalidate()
        }
    }


}
