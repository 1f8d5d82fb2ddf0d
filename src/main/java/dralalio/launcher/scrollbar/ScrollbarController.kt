/*
 * Draws a column of section markers, letters or icons, along the trailing edge of a list and turns
 * touches on it into section jumps. setSections, size changes and layout changes feed
 * updateMetrics and updateLayout, which place the track rectangle and the equal slots that draw
 * uses. A drag goes through onTouchEvent: it computes overscroll, moves the track toward the
 * finger and maps the finger's y to a section index. It then hands that section to the handle and
 * reports it to the host's scrollbar callback, at most about every 64 ms. Two animators share this
 * state: pressAnimator slides markers in and out, and touchAnimator blends the track between its
 * resting and dragged positions.
 */
package dralalio.launcher.scrollbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.purchase.LauncherLayoutMetrics
import app.purchase.RecyclerScrollController
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtil
import kotlin.math.abs
import kotlin.math.pow

class ScrollbarController(
    private val host: LauncherRoot,
    private val view: ScrollbarView,
    private val handle: ScrollbarHandle,
    private val recyclerView: RecyclerView,
    private val listener: RecyclerScrollController
) : LauncherLayoutMetrics.LayoutListener {

    private val appContext: Resources = host.context.getResources()

    private val labelPaint: Paint

    private val pressAnimator: ValueAnimator
    private val touchAnimator: ValueAnimator

    private val scrollCallback: ScrollbarPresenter
    private val handler: Handler

    /**
     * Current sections in track order; section i occupies the i-th equal slice of trackRect.
     */
    private var sections: List<ScrollbarModel.SectionEntry> = emptyList()
    private var sectionCount: Int = 0

    private val hideRunnable: Runnable

    /**
     * Only a scratch value for the section being drawn in draw.
     */
    private var currentSection: ScrollSection? = null
    private var selectedSection: ScrollbarModel.SectionEntry? = null
    private lateinit var currentIcon: Drawable

    private var touchX: Float = 0.0f
    private var touchY: Float = 0.0f
    /**
     * Time, x and y of the last ACTION_DOWN that did not complete a double tap, compared against
     * the next down.
     */
    private var downX: Float = 0.0f
    private var lastTapY: Float = 0.0f
    private var lastTapTime: Long = 0.toLong()

    /**
     * Top of the track in view pixels; handleHeight is its length, targetOffset its resting top,
     * and minOffset and maxOffset bound it while dragging.
     */
    private var handleY: Float = 0.0f
    private var targetOffset: Float = 0.0f
    private var minOffset: Float = 0.0f
    private var maxOffset: Float = 0.0f
    private var handleHeight: Float = 0.0f
    private var trackLeft: Float = 0.0f

    private var trackRect = RectF()

    /**
     * How far markers bulge away from the edge under the finger, and that distance as a share of
     * viewWidth; both are set in updateOverscroll and zeroed by a non-animated stop.
     */
    private var overscrollDistance = 0f
    private var overscrollRatio = 0f

    private var contentX: Float = 0.0f
    private var textY: Float = 0.0f
    private var labelOffsetX = 0f
    private var sectionHeight = 0f
    private var textShift = 0f

    private var isDragging = false
    /**
     * True only while touchAnimator runs, set by its start and cleared by its end listener.
     */
    private var isVisible = false
    private var isAlwaysVisible = false

    private val iconSize: Float
    private var shift = 0f

    private var viewWidth: Float = 0.0f
    /**
     * Progress from 0 to 1 of touchAnimator and pressAnimator respectively.
     */
    private var touchProgress: Float = 0.0f
    private var labelProgress: Float = 0.0f

    /**
     * IDLE until a drag changes section, then SCROLLED; a further change within the 64 ms window
     * marks BLOCKED_SCROLL, which hideRunnable turns into one more report of the latest section.
     */
    private var scrollState: ScrollState = ScrollState.IDLE
    private val touchSlop: Float

    /**
     * Null until the first updateVisibility, so that call always animates.
     */
    private var lastAnimatedState: Boolean? = null
    private var isTouchOnHandle = false
    private var fraction: Float = 0.0f
    private var scrollOffset: Int = 0
    /**
     * -1 means no section is selected.
     */
    private var selectedIndex: Int = -1

    private val scrollbarWidth = appContext.getDimension(R.dimen.scrollbar_width)
    private val halfWidth = scrollbarWidth / 2
    private val horizontalTouchSlop = appContext.getDimension(R.dimen.tile_horizontalMargin)
    private val horizontalTouchSlopEnd = appContext.getDimension(R.dimen.tile_horizontalMargin_end_combined)
    private val pressedOffset = appContext.getDimension(R.dimen.scrollbar_pressed_offset)
    private val handleMargin = appContext.getDimension(R.dimen.scrollbar_handle_margin)
    private val handleDiameter = appContext.getDimension(R.dimen.scrollbar_handle_diameter)
    private val handleRadius = handleDiameter / 2
    private val textSize = appContext.getDimensionPixelSize(R.dimen.primary_text_size).toFloat()

    init {
        scrollCallback = host.scrollbar
        val configuration = ViewConfiguration.get(view.getContext())
        // A third of the platform double-tap slop; for example, 100 px gives 33 px.
        touchSlop = configuration.getScaledDoubleTapSlop() * 0.33f
        pressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = appContext.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener {
                labelProgress = animatedValue as Float
                view.invalidate()
            }
        }
        touchAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = appContext.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener {
                touchProgress = animatedValue as Float
                smoothOffset(true)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    isVisible = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    isVisible = false
                    view.invalidate()
                }
            })
        }
        handler = Handler(Looper.myLooper())
        // Keeps the section callback going while the selection keeps changing during a drag
        hideRunnable = object : Runnable {
            override fun run() {
                if (scrollState === ScrollState.BLOCKED_SCROLL) {
                    scrollState = ScrollState.SCROLLED
                    scheduleSectionUpdate()
                } else {
                    scrollState = ScrollState.IDLE
                }
            }
        }
        val paint = Paint()
        paint.setColor(view.textColorOnWallpaper)
        paint.isAntiAlias = true
        paint.textSize = textSize
        labelPaint = Paint(paint)
        labelPaint.typeface = host.textRenderer.fontSet.pick(false, true)
        // Icons are sized to the label font: if "M" measures 30 px, each icon is 40 px square.
        iconSize = labelPaint.measureText("M") * 1.3333334f
        val textShadowColorOnWallpaper = view.textShadowColorOnWallpaper
        // The shadow layer is applied only when the wallpaper shadow color is not fully
        // transparent.
        if (Color.alpha(textShadowColorOnWallpaper) > 0) {
            val integer = appContext.getInteger(R.integer.shadow_radius).toFloat()
            val integer2 = appContext.getInteger(R.integer.shadow_dy).toFloat()
            labelPaint.setShadowLayer(
                integer,
                0.0f,
                integer2,
                textShadowColorOnWallpaper
            )
        }
    }

    /**
     * Puts the section's adapter index scrollOffset pixels below the top; this works only with a
     * LinearLayoutManager or subclass and does nothing otherwise.
     */
    fun scrollToSection(sectionEntry: ScrollbarModel.SectionEntry) {
        val layoutManager = recyclerView.getLayoutManager()
        val linearLayoutManager: LinearLayoutManager? =
            if (layoutManager is LinearLayoutManager) layoutManager else null
        linearLayoutManager?.scrollToPositionWithOffset(sectionEntry.index, scrollOffset)
    }

    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w.toFloat()
        updateMetrics()
    }

    fun scrollToPosition(i: Int) {
        val layoutManager = recyclerView.getLayoutManager()
        val linearLayoutManager: LinearLayoutManager? =
            if (layoutManager is LinearLayoutManager) layoutManager else null
        linearLayoutManager?.scrollToPositionWithOffset(i, scrollOffset)
    }

    fun moveHandle(i: Int, offset: Int) {
        handle.setColor(i, offset)
    }

    /**
     * With animation, reversing touchAnimator lets smoothOffset ease the track back; without it,
     * the overscroll is cleared and the track snaps to its resting top at once.
     */
    fun stopDragging(z: Boolean) {
        if (!this.isDragging) {
            return
        }
        scrollState = ScrollState.IDLE
        if (z) {
            touchAnimator.reverse()
        } else {
            overscrollDistance = 0.0f
            overscrollRatio = overscrollDistance
            handleY = targetOffset
            updateLayout(true)
        }
        selectedIndex = -1
        setSelectedSection(null)
        isDragging = false
        updateVisibility()
        // Posted so it runs after the current event; a drag that restarts before it runs keeps
        // intercept disallowed and skips the callback.
        handler.post(Runnable {
            if (!isDragging) {
                listener.setDisallowIntercept(false)
                scrollCallback.setScrolling(this, false, selectedIndex)
            }
        })
    }

    fun setAlwaysVisible(isVisible: Boolean) {
        if (isAlwaysVisible != isVisible) {
            isAlwaysVisible = isVisible
            updateVisibility()
            view.invalidate()
        }
    }

    fun draw(canvas: Canvas) {
        // Nothing is drawn unless the strip is being dragged, pinned visible, mid touch animation
        // or mid press animation.
        if ((!isDragging && !isAlwaysVisible && !isVisible && !pressAnimator.isRunning())) {
            return
        }
        sectionCount = sections.size
        if (sectionCount == 0) {
            return
        }
        var i = 0
        while (i < sectionCount) {
            // Bottom of slot i as a share of track height: with 4 sections, slot 0 gives 0.25. The
            // touch term below matches it exactly when the finger is at that slot's center, so the
            // bulge peaks there.
            fraction = (i + 1).toFloat() / sectionCount
            val scrollSection = sections[i].section
            currentSection = scrollSection
            if (scrollSection is AlphabetScrollItem) {
                val letterString = scrollSection.letterString
                val measureText = labelPaint.measureText(letterString)
                val f = scrollbarWidth
                val f2 = (f - measureText) / 2
                val f3 = trackLeft
                // Slides from just past the track (progress 0) to horizontally centered (progress
                // 1): with width 40 and text 10, progress 0.5 gives trackLeft + 40 + (15 - 40) *
                // 0.5 = trackLeft + 27.5, minus the bulge.
                contentX = f3 + (f + (f2 - f) * labelProgress) - getOverscrollOffset(
                    fraction - (touchY - trackRect.top + sectionHeight / 2) / trackRect.height()
                ) * overscrollDistance
                // ascent is negative, so subtracting it moves the baseline down so the glyph top
                // sits textShift below the slot top.
                textY = trackRect.top + sectionHeight * i + textShift - labelPaint.ascent()
                canvas.drawText(letterString, contentX, textY, labelPaint)
            } else {
                if (scrollSection !is IconScrollItem) {
                    // Only letter and icon sections can be drawn; any other type, such as the NONE
                    // section, throws.
                    throw SwitchCaseException(scrollSection.sectionType)
                }
                val drawable = (sections[i].section as IconScrollItem).resolveIcon(
                    view.getContext(),
                    view.isOnWallpaperDark
                )
                currentIcon = drawable!!
                // Same slide as letters, ending at labelOffsetX so the icon is horizontally
                // centered in the track.
                contentX = trackLeft + (scrollbarWidth + (labelOffsetX - scrollbarWidth) * labelProgress) - getOverscrollOffset(
                    fraction - (touchY - trackRect.top + sectionHeight / 2) / trackRect.height()
                ) * overscrollDistance
                textY = trackRect.top + sectionHeight * i + shift
                currentIcon.setBounds(
                    contentX.toInt(),
                    textY.toInt(),
                    (contentX + iconSize).toInt(),
                    (textY + iconSize).toInt()
                )
                currentIcon.draw(canvas)
            }
            i++
        }
    }

    fun refreshRecycler() {
        recyclerView.stopScroll()
    }

    fun setSections(list: List<ScrollbarModel.SectionEntry>) {
        sections = list
        updateMetrics()
        updateVisibility()
    }

    fun isLeftOfTrack(f: Float): Boolean {
        return f <= horizontalTouchSlop
    }

    /**
     * Returns true only while a drag is in progress, which claims the gesture.
     */
    fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        val action = motionEvent.getAction()
        if (action != MotionEvent.ACTION_DOWN) {
            // Raw action codes: 1 is ACTION_UP and 3 is ACTION_CANCEL, both of which end a drag
            // with animation; 2 is ACTION_MOVE and continues; any other action is ignored.
            if (action == 1) {
                stopDragging(true)
                return false
            } else if (action != 2) {
                if (action == 3) {
                    stopDragging(true)
                }
                return false
            }
        }
        if (sections.isEmpty()) {
            return false
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Decides whether the overscroll stays at pressedOffset or follows the finger: in
            // left-to-right layouts the test is x within horizontalTouchSlop of the left edge, in
            // right-to-left layouts within horizontalTouchSlopEnd of the right edge.
            isTouchOnHandle = if (ViewUtil.isRtl) {
                isOnHandleSide(motionEvent.getX())
            } else {
                isLeftOfTrack(motionEvent.getX())
            }
            isDragging = true
            updateVisibility()
            listener.setDisallowIntercept(true)
            scrollCallback.setScrolling(this, true, selectedIndex)
            touchY = motionEvent.getY()
            // A double tap needs a down within 300 ms and touchSlop of the last one;
            // host.lockScreen.tryLock() is called only once those pass, and a match returns early
            // with isDragging still set.
            val eventTime = motionEvent.getEventTime()
            // Double tap on the scrollbar
            if (eventTime - lastTapTime <= 300 && abs(motionEvent.getX() - downX) <= touchSlop && abs(
                    motionEvent.getY() - lastTapY
                ) <= touchSlop && host.lockScreen.tryLock()
            ) {
                host.homeScreen.onScrollRequested()
                return true
            }
            lastTapTime = eventTime
            downX = motionEvent.getX()
            lastTapY = motionEvent.getY()
            // Starting or reversing here makes repeated downs toggle the track between resting and
            // dragged positions.
            if (!touchAnimator.isRunning()) {
                touchAnimator.start()
            } else {
                touchAnimator.reverse()
            }
        }
        touchX = motionEvent.getX()
        touchY = motionEvent.getY()
        if (isDragging) {
            updateOverscroll()
            smoothOffset(true)
            val selectedIndex = selectedIndex
            this.selectedIndex = sectionIndexAt(motionEvent)
            // Only a change of section is reported; staying within one slot triggers no callback.
            if (selectedIndex != this.selectedIndex) {
                setSelectedSection(sections[this.selectedIndex])
                if (scrollState == ScrollState.IDLE) {
                    scrollState = ScrollState.SCROLLED
                    scheduleSectionUpdate()
                } else if (scrollState == ScrollState.SCROLLED) {
                    scrollState = ScrollState.BLOCKED_SCROLL
                }
            }
            updateHandlePosition()
            return true
        }
        updateHandlePosition()
        return false
    }

    fun isOnHandleSide(f: Float): Boolean {
        return f >= viewWidth - horizontalTouchSlopEnd
    }

    override fun onLayoutChanged(scrollbarLayout: LauncherLayoutMetrics) {
        scrollOffset = scrollbarLayout.getTopPadding()
        updateMetrics()
    }

    /**
     * True while a section is being selected by a drag; setting false ends the drag.
     */
    var isSelectable: Boolean
        get() = isDragging
        set(value) {
            // Setting true does nothing; only false has an effect, ending the drag without
            // animation.
            if (!value) stopDragging(false)
        }

    /**
     * Drops the selected section, so the handle shows none.
     */
    fun clearSelection() {
        selectedIndex = -1
        setSelectedSection(null)
        view.invalidate()
    }

    fun scrollToTop() = resetScroll()

    fun resetScroll() {
        val layoutManager = recyclerView.getLayoutManager()
        if (layoutManager != null) {
            layoutManager.smoothScrollToPosition(recyclerView, null, 0)
        }
    }

    private fun setSelectedSection(sectionEntry: ScrollbarModel.SectionEntry?) {
        selectedSection = sectionEntry
        handle.setCurrentSection(if (sectionEntry != null) sectionEntry.section else null)
    }

    /**
     * With no selection the state resets to IDLE; otherwise the section is reported only during a
     * drag, and hideRunnable runs 64 ms later to settle the state.
     */
    private fun scheduleSectionUpdate() {
        val sectionEntry = selectedSection
        if (sectionEntry == null) {
            scrollState = ScrollState.IDLE
            return
        }
        if (isDragging) {
            scrollCallback.onItemClicked(this, sectionEntry)
        }
        handler.postDelayed(hideRunnable, 64)
    }

    private fun updateVisibility() {
        // The strip shows when pinned visible or being dragged and there is at least one section;
        // the animator is touched only when this result changes.
        val z = (isAlwaysVisible || isDragging) && !sections.isEmpty()
        val bool = lastAnimatedState
        if (bool == null || bool != z) {
            lastAnimatedState = z
            if (z) {
                if (pressAnimator.isRunning()) {
                    pressAnimator.reverse()
                } else {
                    pressAnimator.start()
                }
            } else {
                pressAnimator.reverse()
            }
        }
    }

    private fun updateMetrics() {
        if (sections.isEmpty()) {
            view.invalidate()
            return
        }
        // Bounds, length and resting top all come from the host layout metrics and are recomputed
        // on section, size and layout changes.
        val u = host.layoutMetrics
        minOffset = u.getBottomPadding().toFloat()
        maxOffset = u.getHeight().toFloat()
        handleHeight = u.computeHeightMinusToolbar(sections.size)
            .toFloat()
        targetOffset = u.computeScrollbarOffset(
            minOffset.toInt(),
            maxOffset.toInt(),
            handleHeight.toInt()
        )
            .toFloat()
        // During a drag the track is left where the finger put it, so a layout change does not
        // yank it away.
        if (!isDragging) {
            handleY = targetOffset
        }
        updateLayout(true)
    }

    private fun updateHandlePosition() {
        // The handle sits beside the track's center on the list side, pushed further out by the
        // current bulge, with its center at the finger's y.
        if (ViewUtil.isRtl) {
            handle.x = trackLeft + trackRect.width() / 2 + overscrollDistance + handleMargin
        } else {
            handle.x = trackLeft + trackRect.width() / 2 - overscrollDistance - handleMargin - handleDiameter
        }
        handle.y = touchY - handleRadius
        handle.invalidate()
    }

    // Bell-shaped falloff around the touch point, scaled by how far the track is pulled out
    private fun getOverscrollOffset(f: Float): Float {
        if (overscrollRatio == 0f || (!isVisible && !isDragging)) {
            return 0.0f
        }
        // Bell curve 2^(-4f²/ratio): f = 0 gives 1, and with ratio 0.25 an f of 0.25 gives 2^-1 =
        // 0.5; it is negated in right-to-left layouts so markers bulge the other way.
        val pow = 2.0.pow((-4 * f * f).toDouble() * (1 / overscrollRatio).toDouble()).toFloat()
        var right = pow
        if (ViewUtil.isRtl) {
            right = -pow
        }
        // While touchAnimator runs, the bulge is scaled by its progress so it grows and shrinks
        // smoothly.
        return if (isVisible) right * touchProgress else right
    }

    private fun sectionIndexAt(motionEvent: MotionEvent): Int {
        var size = sections.size
        if (size == 0) {
            return -1
        }
        val y = motionEvent.getY()
        val f = trackRect.top
        // Touches above or below the track clamp to the first or last section; otherwise, with a
        // 260 px track and 26 sections, y = top + 55 gives 55 / 10 = slot 5.
        return if (y < f) {
            0
        } else if (y >= f + trackRect.height()) {
            size - 1
        } else {
            ((motionEvent.getY() - trackRect.top) / (trackRect.height() / size)).toInt()
        }
    }

    private fun smoothOffset(z: Boolean) {
        if (!isDragging) {
            // As touchProgress falls to 0 during the reverse, handleY converges on targetOffset.
            handleY =
                targetOffset * (1.0f - touchProgress) + handleY * touchProgress
            updateLayout(z)
        } else if (touchY < handleY) {
            // Finger above the track: the top follows it, but not above minOffset, weighted by
            // progress; with progress 1, target 300 and touch 200, the top becomes 200.
            handleY = (targetOffset * (1.0f - touchProgress)
                    + touchY.coerceAtLeast(minOffset) * touchProgress)
            updateLayout(z)
        } else if (touchY > handleY + handleHeight) {
            // Finger below the track: the bottom follows it, capped at maxOffset; a finger inside
            // the track leaves it unmoved.
            handleY = targetOffset * (1.0f - touchProgress) + (touchY.coerceAtMost(maxOffset) - handleHeight) * touchProgress
            updateLayout(z)
        }
    }

    private fun updateOverscroll() {
        // Starting on the handle side fixes the bulge at pressedOffset; otherwise it is the
        // finger's distance from the trailing edge plus pressedOffset. For example, width 1000, x
        // 800 and pressedOffset 20 give 220 and a ratio of 0.22, capped so the handle stays on
        // screen and never negative.
        overscrollDistance =
            (if (isTouchOnHandle) pressedOffset else (if (ViewUtil.isRtl) touchX else viewWidth - touchX) + pressedOffset).coerceAtMost(
                if (!isTouchOnHandle) viewWidth - halfWidth - handleMargin - handleDiameter - handleMargin else pressedOffset
            ).coerceAtLeast(0f)
        overscrollRatio = overscrollDistance / viewWidth
    }

    private fun updateLayout(z: Boolean) {
        if (!sections.isEmpty()) {
            // The track hugs the right edge in left-to-right layouts and the left edge in
            // right-to-left ones; slot height and the centering offsets for text and icons follow
            // from it.
            trackRect = RectF(
                if (ViewUtil.isRtl) 0.0f else viewWidth - scrollbarWidth,
                handleY,
                if (ViewUtil.isRtl) scrollbarWidth else viewWidth,
                handleY + handleHeight
            )
            sectionHeight = trackRect.height() / sections.size
            val textHeight = labelPaint.descent() - labelPaint.ascent()
            textShift = (sectionHeight - textHeight) / 2
            shift = (sectionHeight - iconSize) / 2
            labelOffsetX = (scrollbarWidth - iconSize) / 2
            trackLeft = trackRect.left
        }
        // Callers pass false to move state without forcing a redraw.
        if (z) {
            view.invalidate()
        }
    }

    companion object
}
