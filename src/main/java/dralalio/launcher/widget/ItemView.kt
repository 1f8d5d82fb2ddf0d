package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetHostView
import android.view.MotionEvent
import android.view.View
import dralalio.launcher.core.LauncherRoot

/**
 * Host view of a widget placed on home. A long press on the widget is handed to the home tile
 * (AnchoredWidget) that holds this view, so the tile's long-press menu opens over the widget too.
 */
@SuppressLint("ViewConstructor")
open class ItemView(launcher: LauncherRoot) : AppWidgetHostView(launcher.context) {

    private var widgetViewHolder: AnchoredWidget? = null

    private val longPressDetector = LongPressDetector(this, View.OnLongClickListener {
        widgetViewHolder?.itemView?.performLongClick() ?: false
    })

    fun setWidgetViewHolder(holder: AnchoredWidget) {
        widgetViewHolder = holder
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Once the long press has fired, the rest of the gesture is kept from the widget.
        if (longPressDetector.hasLongPressed) {
            longPressDetector.cancel()
            return true
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> longPressDetector.schedule()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> longPressDetector.cancel()
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> longPressDetector.cancel()
        }
        return false
    }

    override fun cancelLongPress() {
        super.cancelLongPress()
        longPressDetector.cancel()
    }
}
