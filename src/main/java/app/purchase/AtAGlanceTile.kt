/*
 * Binds a home-screen tile that shows a clock, date, weather, battery text and the current
 * calendar event. updateContent pulls a fresh info snapshot from the host and compares each part
 * with lastSnapshot. It rewrites only the views whose part changed, and hides a view when its text
 * is null or empty. The constructor wires click and long-click handlers, sets the clock font and
 * fills the views once. It also forwards finger-up touches to the launcher as wallpaper taps in
 * screen coordinates.
 */
package app.purchase

import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.purchase.AtAGlanceController as AtAGlanceModel
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

class AtAGlanceTile(launcher: LauncherRoot, clickHandler: HomeCallbacks, group: ViewGroup) : TileAdapter.TileViewHolder(
        launcher,
        clickHandler,
        LayoutInflater.from(group.context).inflate(R.layout.home_tile_at_a_glance, group, false)
) {
    val clock: TextView = itemView.findViewById(R.id.clock)
    val date: TextView = itemView.findViewById(R.id.date)
    // The names ClockHsi reads the clock and date views by.
    val clockView: TextView
        get() = clock
    val dateView: TextView
        get() = date
    private val weatherIcon: ImageView = itemView.findViewById(R.id.weather_icon)
    private val weatherTemperature: TextView = itemView.findViewById(R.id.weather_temperature)
    private val batteryText: TextView = itemView.findViewById(R.id.battery_text)
    val eventPrimaryText: TextView = itemView.findViewById(R.id.event_text_primary)
    private val eventSecondaryText: TextView = itemView.findViewById(R.id.event_text_secondary)
    val agendaContainer: View = itemView.findViewById(R.id.agenda_container)
    /**
     * The info last applied to the views; it is null until the first updateContent, so a part that
     * is null in that first info compares equal and its views keep their layout state.
     */
    private var lastSnapshot: AtAGlanceModel.AtAGlanceInfo? = null

    init {
        clickHandler.attachClickListener(this, clock)
        clickHandler.attachClickListener(this, agendaContainer)
        clickHandler.attachLongClickListener(this, agendaContainer)

        clock.typeface = launcher.textRenderer.fontSet.pick(false, false)

        updateContent()

        /* Forward tap events to the wallpaper */
        itemView.setOnTouchListener(object:View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // Turns the pointer position from view-local to screen coordinates: a view
                    // whose origin is at (0, 300) touched at (40, 20) posts Point(40, 320).
                    val location = intArrayOf(0,0)
                    view.getLocationOnScreen(location)
                    val eventIndex = event.actionIndex
                    location[0] += event.getX(eventIndex).toInt()
                    location[1] += event.getY(eventIndex).toInt()
                    launcher.eventDispatcher.postEvent(HomeEvent.TAP_ON_WALLPAPER, Point(location[0], location[1]))
                }
                // Returning false leaves the event unconsumed, so the view's own touch and click
                // handling still runs.
                return false
            }

        })
    }

    fun updateContent() {
        val info = host.gestures.getInfo()
        val previous = lastSnapshot

        val previousEvent = previous?.calendarEvent
        val event = info.calendarEvent
        val now = System.currentTimeMillis()

        // An active event is refreshed every time since its label depends on the current time
        if (previousEvent != event || event != null && event.isActive(now)) {
            val summary = event?.summary
            if (!summary.isNullOrEmpty()) {
                eventPrimaryText.visibility = View.VISIBLE
                eventPrimaryText.text = summary
            } else {
                eventPrimaryText.visibility = View.GONE
            }
            val label = event?.formatLabel(now)
            if (!label.isNullOrEmpty()) {
                eventSecondaryText.visibility = View.VISIBLE
                eventSecondaryText.text = label
            } else {
                eventSecondaryText.visibility = View.GONE
            }
        }
        // An unchanged snapshot skips weather and battery, and lastSnapshot stays as it is.
        if (previous == info) {
            return
        }

        val previousWeather = previous?.weather
        val weather = info.weather
        if (previousWeather != weather) {
            val temperature = weather?.getText()
            if (!temperature.isNullOrEmpty()) {
                weatherTemperature.visibility = View.VISIBLE
                weatherTemperature.text = temperature
            } else {
                weatherTemperature.visibility = View.GONE
            }
            // The icon's visibility follows only whether weather exists at all, independently of
            // whether its temperature text is empty.
            weatherIcon.visibility = if (weather != null) View.VISIBLE else View.GONE
            (weatherIcon.findViewById(R.id.weather_icon) as AppCompatImageView).setImageDrawable(weather?.getIcon(itemView.context))
        }

        val previousBattery = previous?.battery
        val batteryStatus = info.battery
        if (previousBattery != batteryStatus) {
            val batteryLabel = batteryStatus?.text
            if (!batteryLabel.isNullOrEmpty()) {
                batteryText.visibility = View.VISIBLE
                batteryText.text = batteryLabel
            } else {
                batteryText.visibility = View.GONE
            }
        }

        // Saved last, so the next call diffs against exactly what the views now show.
        lastSnapshot = info
    }

    override fun isSwipeEnabled() = true

    override fun toString(): String {
        // Wraps the superclass string in a fixed prefix and braces.
        return "DgvlzxaLevE4U1sIb5RB{" + super.toString() + "}"
    }
}
