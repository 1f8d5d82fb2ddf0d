/*
 * Builds and shows a day-grouped agenda list of hourly weather, day headers with daily weather,
 * calendar events and action buttons, and handles taps on them. reloadItems reads hourly points,
 * events and daily points from the CalendarDialogModel, turns them into CalendarItem subclasses
 * and hands the whole list to the base adapter's items.replaceAll. CalendarItem and DayKey supply
 * the ordering: first by calendar day, then by ItemType, then by each subclass's own tie-break.
 * Each inner view holder binds one item type, matched by the layout id that the item returns as
 * its view type. Tapping a tile that launches another app calls observeLifecycle, which later
 * refreshes the data and calls reloadItems again unless the dialog was dismissed or a load is
 * running.
 */
package app.purchase

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.provider.CalendarContract
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.purchase.CalendarAdapter.CalendarItem
import app.purchase.TileSortCallback.Diffable
import common.withNewTaskFlags
import purchase.Feature
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.notification.RelativeTime
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.weather.DailyWeatherDataPoint
import dralalio.launcher.weather.HourlyForecastAdapter
import dralalio.launcher.weather.HourlyWeatherDataPoint
import dralalio.launcher.weather.WeatherManager
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Displays calendar events, weather and action buttons grouped by day.
 */
class CalendarAdapter(
        private val core: LauncherRoot,
        private val context: Context,
        private val dataSource: CalendarDialogModel,
        private val permissionDenied: Boolean
) : BaseTileAdapter<CalendarItem>(CalendarItem::class.java) {
    /**
     * Captured once at construction and used for the hourly caption pattern in toWeatherItems, so
     * a later locale change only shows up in a new adapter.
     */
    private val locale: Locale = Locale.getDefault()
    val accentColor = context.getColorCompat(R.color.niagara_mid_blue)

    /**
     * Set to the current time on every reloadItems; the today header and the hourly weather item
     * are keyed to this instant.
     */
    private var lastUpdated = System.currentTimeMillis()

    /**
     * Recomputed by reloadItems from lastUpdated; the create-event button is placed on this day.
     */
    private var today = DayKey(lastUpdated)
    /**
     * Rebuilt on each reload and read by HourlyWeatherViewHolder through getWeatherItems when a
     * holder is created.
     */
    private var weatherItems = emptyArray<HourlyForecastAdapter.HourlyForecastItem>()
    /**
     * Read only by the delayed refresh in observeLifecycle, which skips reloading while it is
     * true.
     */
    var isLoading: Boolean = false
    /** Set once the dialog is closed; a pending delayed reload then leaves the list alone. */
    private var dismissed = false

    fun setDismissed(value: Boolean) {
        dismissed = value
    }

    // Refreshes the calendar shortly after the user comes back to the home screen.
    private fun observeLifecycle() {
        // Each call registers a new listener, and the listener removes itself once its delayed
        // work runs, so several taps can leave several pending refreshes.
        core.eventDispatcher.addListener(object : HomeEventDispatcher.TickListener {
            // Guards against starting the delayed refresh again on the ticks that arrive during
            // the 5000 ms wait.
            var started = false

            override fun onTick(time: Long) {
                if (started) {
                    return
                }
                started = true
                val listener = this
                core.launch {
                    // The screen is refreshed at once after the delay, but the calendar reload
                    // below still depends on dismissed and isLoading.
                    delay(5000)

                    core.eventDispatcher.removeListener(listener)
                    core.screen.refresh()

                    // Checked after the delay, so closing the dialog while the wait is running
                    // still prevents the list from being rebuilt.
                    if (dismissed) return@launch
                    if (!isLoading) {
                        dataSource.refreshCalendarEvents()
                        reloadItems()
                    }
                }
            }

            override fun onRefresh() {
                // do nothing
            }
        })
    }

    /**
     * Sits after the property declarations because Kotlin runs initializers in order, and
     * reloadItems reads locale, context and dataSource.
     */
    init {
        reloadItems()
    }

    /**
     * Returns at most three buttons: the permission request, one promotion and the expand button.
     * All are keyed to DayKey(Long.MAX_VALUE), so they share a day different from any event
     * header, and their order value decides the tie.
     */
    private fun createBottomButtons(): List<ButtonItem> {
        val permissionDeniedItem = if (permissionDenied) {
            ButtonItem(
                    context = context,
                    day = DayKey(Long.MAX_VALUE),
                    iconRes = R.drawable.ic_event_24dp,
                    titleResId = R.string.calendar_dialog_show_appointments,
                    order = 1
            ) {
                core.launch {
                    // GRANTED lets the screen react, DENIED_FOREVER hands off to the calendar
                    // manager, and every other state is ignored.
                    val state = core.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)
                    when (state) {
                        PermissionState.GRANTED -> core.screen.onPermissionGranted()
                        PermissionState.DENIED_FOREVER -> core.calendarManager.requestCalendarPermission()
                        else -> {
                        }
                    }
                }
            }
        } else null

        val textRenderer = core.textRenderer
        // The promotion appears only for non-pro users and never together with the permission
        // button. Both use order 1, so only one of them ever takes that slot.
        val promotionItem = if (!textRenderer.isPro && permissionDeniedItem == null) {
            val onClick: (View) -> Unit = { v -> core.navigator.showFeaturePreview(v, Feature.FEATURE_PREVIEW) }
            val day = DayKey(Long.MAX_VALUE)
            // A fresh Random choice on every reload, so the promotion variant can change each time
            // reloadItems runs. The subtitle is passed as text and subtitleResId stays 0, so
            // areContentsTheSame compares only titleResId between variants.
            when (Random().nextInt(3)) {
                0 -> ButtonItem(
                        context = context,
                        day = day,
                        iconRes = R.drawable.ic_home_24dp,
                        titleResId = R.string.calendar_dialog_promotion_at_a_glance,
                        subtitle = core.navigator.promotionText,
                        order = 1,
                        layoutId = R.layout.calendar_tile_promotion,
                        onClick = onClick
                )
                1 -> ButtonItem(
                        context = context,
                        day = day,
                        iconRes = R.drawable.ic_filter_drama_24dp,
                        titleResId = R.string.calendar_dialog_promotion_weather,
                        subtitle = core.navigator.promotionText,
                        order = 1,
                        layoutId = R.layout.calendar_tile_promotion,
                        onClick = onClick
                )
                else -> ButtonItem(
                        context = context,
                        day = day,
                        iconRes = R.drawable.ic_calendar_view_day_24dp,
                        titleResId = R.string.calendar_dialog_promotion_more_appointments,
                        subtitle = core.navigator.promotionText,
                        order = 1,
                        layoutId = R.layout.calendar_tile_promotion,
                        onClick = onClick
                )
            }
        } else null

        // titleResId 0 makes title null, which ButtonViewHolder hides, so this centered button
        // shows only its icon.
        val expandItem = ButtonItem(
                context = context,
                day = DayKey(Long.MAX_VALUE),
                iconRes = R.drawable.ic_expand_less_24dp,
                titleResId = 0,
                order = 2,
                layoutId = R.layout.calendar_tile_button_centered
        ) { view ->
            val intent = core.calendarManager.createOpenCalendarIntent()
            intent.withNewTaskFlags()
            intent.sourceBounds = view.getScreenBounds()
            val options = ViewUtils.createLaunchOptions(view) ?: ViewUtils.createDefaultLaunchOptions(context)
            try {
                context.startActivity(intent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorLogger.showAppNotAvailable(context)
            } catch (e: Exception) {
                ErrorLogger.showError(context, e)
            }

            // Called after the launch attempt whatever its outcome, so returning from the calendar
            // app triggers the delayed refresh.
            observeLifecycle()
        }

        return listOfNotNull(permissionDeniedItem, promotionItem, expandItem)
    }

    /**
     * Turns the hourly points into the horizontal forecast cells, producing one cell per point in
     * the same order.
     */
    private fun toWeatherItems(list: List<HourlyWeatherDataPoint>): Array<HourlyForecastAdapter.HourlyForecastItem> {
        // On a 24-hour device "H" gives 0–23; otherwise "hh" gives 01–12. getBestDateTimePattern
        // then adapts the pattern to the locale, for example by adding an AM/PM marker.
        val hourFormat = if (DateFormat.is24HourFormat(context)) "H" else "hh"
        val formatPattern = DateFormat.getBestDateTimePattern(locale, hourFormat)

        return Array(list.size) { index ->
            val point = list[index]
            // Temperature text, then a space and the precipitation label only when
            // formatPrecipitation returns non-null.
            val text = buildString {
                append(WeatherManager.formatTemperature(point.temperature))

                val precipLabel = WeatherManager.formatPrecipitation(point.precipProbability)
                if (precipLabel != null) {
                    append(' ')
                    append(precipLabel)
                }
            }
            val timestamp = point.timestamp
            // The first point is always captioned with the short "now" string instead of its
            // formatted hour.
            val caption = if (index == 0) context.getString(R.string.now_string_shortest) else DateFormat.format(formatPattern, timestamp)
            val icon = point.icon
            // Points without an icon get a null drawable rather than a default.
            val iconDrawable = if (icon != null) context.getDrawable(WeatherManager.getIconRes(icon)) else null

            HourlyForecastAdapter.HourlyForecastItem(timestamp, text, caption, iconDrawable)
        }
    }

    fun getWeatherItems(): Array<HourlyForecastAdapter.HourlyForecastItem> {
        return weatherItems
    }

    /**
     * Rebuilds the whole list from dataSource and replaces the adapter items in one call. Also
     * runs from init and from the delayed refresh.
     */
    fun reloadItems() {
        val now = System.currentTimeMillis()
        lastUpdated = now
        today = DayKey(now)

        // Must run before buildList below, which adds the hourly item only when this array is
        // non-empty.
        weatherItems = toWeatherItems(dataSource.hourlyPoints)

        val eventItems = mutableListOf<EventItem>()
        for (event in dataSource.calendarEvents) {
            val isAllDay = event.isAllDay
            // dayCount 0 means a single-day event, which becomes one item with the default times
            // from EventItem's constructor.
            if (event.dayCount == 0) {
                eventItems += EventItem(core, event)
                continue
            }

            // Split a multi-day event into one item per day, skipping days before today.
            Calendar.getInstance()
                    .apply {
                        // startDay is taken from this calendar after clearTimeOfDay; it is the
                        // lower bound that decides which split days are kept.
                        clearTimeOfDay()

                        val startDay = timeInMillis
                        // From here the same calendar walks the event's days one at a time,
                        // keeping the event's start time of day on each step.
                        timeInMillis = event.startMillis

                        val lastIndex = event.dayCount
                        // dayCount counts the days after the first, so dayCount 2 gives 3 items
                        // titled "(1/3)", "(2/3)" and "(3/3)".
                        val count = lastIndex + 1
                        for (day in 0 until count) {
                            val dayMillis = timeInMillis
                            // Days before startDay are skipped but still counted, so an event
                            // already on its second day starts at "(2/3)".
                            if (dayMillis >= startDay) {
                                val dayTitle = "${event.title} (${day + 1}/$count)"
                                eventItems += EventItem(
                                        source = core,
                                        event = event,
                                        startMillis = dayMillis,
                                        title = dayTitle,
                                        startTime = if (isAllDay || day != 0) null else event.startMillis,
                                        endTime = if (isAllDay || day != lastIndex) null else event.endMillis
                                )
                            }
                            // Skipping the step on the last day leaves the calendar on the final
                            // day; it is not read afterwards.
                            if (day != lastIndex) {
                                add(Calendar.DAY_OF_YEAR, 1)
                            }
                        }
                    }
        }

        // Keyed to today with order 0, so it sorts with today's items rather than with the bottom
        // buttons.
        val createEventItem = ButtonItem(
                context = context,
                day = today,
                iconRes = R.drawable.ic_add_24dp,
                titleResId = R.string.calendar_dialog_create_event,
                order = 0
        ) { view ->
            val intent = Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
            intent.withNewTaskFlags()
            intent.sourceBounds = view.getScreenBounds()
            val options = ViewUtils.createLaunchOptions(view) ?: ViewUtils.createDefaultLaunchOptions(context)
            try {
                context.startActivity(intent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorLogger.showAppNotAvailable(context)
            } catch (e: Exception) {
                ErrorLogger.showError(context, e)
            }

            observeLifecycle()
        }

        // A HashSet of headers whose equality depends only on the day, so each day gets one
        // header. HashSet.add keeps the first item, so headers with weather from dailyPoints win
        // over the bare ones added later.
        val days = hashSetOf<CalendarItem>()
        for (point in dataSource.dailyPoints) {
            days += DailyWeatherItem(point.timestamp, point)
        }
        // Ensures a today header exists even with no weather and no events today; it is dropped if
        // a daily point already covers today.
        days += DailyWeatherItem(lastUpdated)
        for (item in eventItems) {
            // Adds a header for every day that holds an event item, including each kept day of a
            // multi-day event.
            days += DailyWeatherItem(item.startMillis)
        }

        // Built in this order, but the displayed order comes from CalendarItem.compareTo together
        // with the base adapter.
        val items = buildList<CalendarItem> {
            if (weatherItems.isNotEmpty()) {
                this += HourlyWeatherItem(lastUpdated)
            }
            if (!permissionDenied) {
                this += createEventItem
            }
            addAll(days)
            addAll(eventItems)
            addAll(createBottomButtons())
        }

        this.items.replaceAll(items)
    }

    /**
     * The view type is the layout id returned by itemViewType, so every layout an item can return
     * must be listed here; any other id throws SwitchCaseException.
     */
    override fun createViewHolder(view: View, viewType: Int) = when (viewType) {
        R.layout.calendar_tile_button,
        R.layout.calendar_tile_button_centered,
        R.layout.calendar_tile_promotion -> ButtonViewHolder(view)
        R.layout.calendar_tile_event -> EventViewHolder(view)
        R.layout.calendar_tile_header -> DailyWeatherViewHolder(view)
        R.layout.calendar_tile_recycler_view_horizontal -> HourlyWeatherViewHolder(view)
        else -> throw SwitchCaseException(viewType)
    }

    /**
     * One row of an event. The defaults describe a single-day event, and reloadItems overrides
     * them for each split day of a multi-day event.
     */
    class EventItem(
            private val source: LauncherContext,
            private val event: CalendarEvent,
            val startMillis: Long = event.startMillis,
            val title: String = event.title,
            startTime: Long? = if (event.isAllDay) null else event.startMillis,
            endTime: Long? = if (event.isAllDay) null else event.endMillis
    ) : CalendarItem(startMillis, ItemType.EVENT) {
        val color: Int = event.color
        /**
         * Despite its name, this is true when a start or end time is shown, so all-day events and
         * middle days of multi-day events are false.
         */
        private val allDay = startTime != null || endTime != null
        /**
         * Declared after allDay on purpose, because buildTimeText reads allDay and property
         * initializers run in declaration order.
         */
        val timeText: String? = buildTimeText(event.location, startTime, endTime)

        fun onClick(context: Context, view: View) {
            event.open(context, view)
        }

        /**
         * After day and type, rows where allDay is false come first (false < true), then rows
         * ordered by start instant, then by event id.
         */
        override fun compareTo(other: CalendarItem): Int {
            val result = super.compareTo(other)
            if (result != 0) {
                return result
            }

            // require throws IllegalArgumentException if a non-event ever reached this point after
            // matching day and type.
            require(other is EventItem)

            val compareAllDay = allDay.compareTo(other.allDay)
            if (compareAllDay != 0) {
                return compareAllDay
            }

            val compareTime = startMillis.compareTo(other.startMillis)
            if (compareTime != 0) {
                return compareTime
            }

            return event.id.compareTo(other.event.id)
        }

        /**
         * Identity is the event id alone, so the split days of one multi-day event all share an
         * identity.
         */
        override fun areItemsTheSame(item: CalendarItem): Boolean {
            require(item is EventItem)
            return event.id == item.event.id
        }

        /**
         * Color and location are not compared, so changing only those does not count as a content
         * change.
         */
        override fun areContentsTheSame(item: CalendarItem): Boolean {
            return item is EventItem
                    && title == item.title
                    && timeText == item.timeText
        }

        override val itemViewType: Int
            get() = R.layout.calendar_tile_event

        /**
         * Without a start or end time, only the non-blank location is returned, or null. Otherwise
         * a single-day timed event gives "start - end • relative time" and then the location on a
         * new line.
         */
        private fun buildTimeText(location: String, startTime: Long?, endTime: Long?): String? {
            val locationText = location.takeIf(String::isNotBlank)
            if (!allDay) {
                return locationText
            }

            return buildString {
                val clockWidget = source.clockWidget
                if (startTime != null) {
                    append(clockWidget.formatShortTime(startTime))
                }
                if (endTime != null) {
                    append(" - ")
                    append(clockWidget.formatShortTime(endTime))
                }

                // The relative time is appended only when a start time exists, so the last day of
                // a multi-day event shows "- end" with no relative part.
                if (startTime != null) {
                    val timeUntil = RelativeTime(source.context, startTime)
                    append(" • ")
                    append(timeUntil.text)
                }

                if (locationText != null) {
                    append('\n')
                    append(locationText)
                }
            }
        }
    }

    /**
     * At most one per list, placed on today's day; it carries no data because its view holder
     * reads weatherItems directly.
     */
    class HourlyWeatherItem(
            timestamp: Long
    ) : CalendarItem(timestamp, ItemType.HOURLY_WEATHER) {
        /**
         * Always true for identity and content, so the diff never rebinds it and the forecast row
         * is not refreshed through this item.
         */
        override fun areItemsTheSame(item: CalendarItem) = true

        override fun areContentsTheSame(item: CalendarItem) = true

        override val itemViewType: Int
            get() = R.layout.calendar_tile_recycler_view_horizontal
    }

    /**
     * Inner because it needs core and context to format its labels. Equality uses only day, which
     * is what lets the headers set in reloadItems remove duplicates.
     */
    inner class DailyWeatherItem(
            val timestamp: Long,
            private val point: DailyWeatherDataPoint? = null
    ) : CalendarItem(timestamp, ItemType.HEADER) {
        /**
         * Labels, range and icon are computed once at construction, so a header keeps the texts
         * from the time reloadItems built it.
         */
        val dayLabel = core.clockWidget.formatDayLabel(timestamp)
        val date = RelativeTime(context, timestamp, useRelativeDay = true).text
        val range = buildRangeText()
        /**
         * Null when there is no daily point or the point has no icon, and the view holder then
         * hides the icon.
         */
        val icon = point?.let { data ->
            data.icon?.let { context.getDrawable(WeatherManager.getDisplayIconRes(it)) }
        }

        private fun buildRangeText(): CharSequence? {
            val data = point ?: return null
            val high = WeatherManager.formatTemperature(data.temperatureHigh)
            val low = WeatherManager.formatTemperature(data.temperatureLow)
            // For example, a high of 21 and a low of 12 gives the two formatted temperatures
            // joined as "high / low".
            return "$high / $low"
        }

        /**
         * Compares the displayed texts, while areContentsTheSame below compares only the day key.
         */
        override fun areItemsTheSame(item: CalendarItem): Boolean {
            require(item is DailyWeatherItem)
            return dayLabel == item.dayLabel
                    && date == item.date
                    && range == item.range
        }

        override fun areContentsTheSame(item: CalendarItem): Boolean {
            return item is DailyWeatherItem
                    && day == item.day
        }

        override val itemViewType: Int
            get() = R.layout.calendar_tile_header

        /**
         * equals and hashCode are both based on day alone, and they must stay consistent for the
         * HashSet in reloadItems to work.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is DailyWeatherItem) {
                return false
            }

            return day == other.day
        }

        override fun hashCode(): Int {
            return day.hashCode()
        }
    }

    /**
     * A tappable tile. title and subtitle default to the text of their resource ids, or null when
     * the id is 0; explicitly passed text replaces that.
     */
    class ButtonItem(
            context: Context,
            day: DayKey,
            iconRes: Int,
            private val titleResId: Int,
            val title: CharSequence? = if (titleResId != 0) context.getText(titleResId) else null,
            private val subtitleResId: Int = 0,
            val subtitle: CharSequence? = if (subtitleResId != 0) context.getText(subtitleResId) else null,
            private val order: Int,
            private val layoutId: Int = R.layout.calendar_tile_button,
            val onClick: (View) -> Unit
    ) : CalendarItem(day, ItemType.BUTTON) {
        val icon = context.getDrawable(iconRes)

        /**
         * Sorts buttons that share a day by order, ascending: 0 create event, 1 permission or
         * promotion, 2 expand.
         */
        override fun compareTo(other: CalendarItem): Int {
            val result = super.compareTo(other)
            if (result != 0) {
                return result
            }

            require(other is ButtonItem)

            return order - other.order
        }

        /**
         * Every button counts as the same item as any other button, so only areContentsTheSame
         * separates them.
         */
        override fun areItemsTheSame(item: CalendarItem): Boolean {
            return true
        }

        override fun areContentsTheSame(item: CalendarItem): Boolean {
            return item is ButtonItem
                    && titleResId == item.titleResId
                    && subtitleResId == item.subtitleResId
        }

        override val itemViewType: Int
            get() = layoutId
    }

    /**
     * Base of every row. The day plus the ItemType ordinal set the sort order, and subclasses add
     * tie-breaks only after calling super.compareTo.
     */
    abstract class CalendarItem(
            val day: DayKey,
            type: ItemType
    ) : Diffable<CalendarItem> {
        /**
         * The ordinal of the enum, so reordering ItemType changes the row order within a day.
         */
        private val typeOrder = type.ordinal

        constructor(timestamp: Long, type: ItemType) : this(DayKey(timestamp), type)

        /**
         * For example, on one day a HEADER (0) sorts before HOURLY_WEATHER (1), then EVENT (2),
         * then BUTTON (3).
         */
        override fun compareTo(other: CalendarItem): Int {
            val compareDay = day.compareTo(other.day)
            if (compareDay != 0) {
                return compareDay
            }

            return typeOrder - other.typeOrder
        }
    }

    /**
     * Identifies a calendar day by year and day of year in the default time zone, so every
     * timestamp within that day yields an equal key.
     */
    class DayKey(timestamp: Long) : Comparable<DayKey> {
        private val dayOfYear: Int
        private val year: Int

        init {
            val calendar = Calendar.getInstance().apply { timeInMillis = timestamp }
            dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            year = calendar.get(Calendar.YEAR)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is DayKey) {
                return false
            }

            if (dayOfYear != other.dayOfYear) {
                return false
            }
            return year == other.year
        }

        override fun hashCode(): Int {
            // The two fields together are enough for the hash to match equals.
            return dayOfYear * 31 + year
        }

        /**
         * Year first, then day of year, so day 365 of one year comes before day 1 of the next
         * year.
         */
        override fun compareTo(other: DayKey): Int {
            val compareYear = year - other.year
            if (compareYear != 0) {
                return compareYear
            }

            return dayOfYear - other.dayOfYear
        }
    }

    /**
     * Used for all three button layouts; the click goes to the ButtonItem's own onClick.
     */
    inner class ButtonViewHolder(
            view: View
    ) : TileViewHolder<ButtonItem>(view) {
        private val titleView = itemView.findViewById<TextView>(R.id.header_text_view)
        /**
         * Nullable because not every button layout has a content view; the subtitle step is
         * skipped when it is missing.
         */
        private val subtitleView = view.findViewById<TextView?>(R.id.content_text_view)
        private val iconView = itemView.findViewById<ImageView>(R.id.icon_image_view)

        init {
            attachClickListener(this, itemView) { v, item ->
                item.onClick(v)
            }
        }

        /**
         * Empty or null texts hide their views, which keeps the centered expand button icon-only.
         */
        override fun bind(item: ButtonItem) {
            titleView.run {
                val title = item.title
                if (title.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = title
                }
            }
            subtitleView?.run {
                val subtitle = item.subtitle
                if (subtitle.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = subtitle
                }
            }
            iconView.setImageDrawable(item.icon)
        }
    }

    /**
     * Tapping a header opens the calendar app at that item's timestamp and then schedules the
     * delayed refresh.
     */
    inner class DailyWeatherViewHolder(
            view: View
    ) : TileViewHolder<DailyWeatherItem>(view) {
        private val dateView = itemView.findViewById<TextView>(R.id.date_text_view)
        private val timeUntilView = itemView.findViewById<TextView>(R.id.time_until_text_view)
        private val temperatureView = itemView.findViewById<TextView>(R.id.temperature_text_view)
        private val iconView = itemView.findViewById<ImageView>(R.id.icon_image_view)

        init {
            attachClickListener(this, itemView) { v, item ->
                val intent = core.calendarManager.createViewTimeIntent(item.timestamp)
                intent.withNewTaskFlags()
                intent.sourceBounds = v.getScreenBounds()
                val options = ViewUtils.createLaunchOptions(v) ?: ViewUtils.createDefaultLaunchOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorLogger.showAppNotAvailable(context)
                } catch (e: Exception) {
                    ErrorLogger.showError(context, e)
                }

                observeLifecycle()
            }
        }

        /**
         * The temperature view and icon are hidden for headers without a daily weather point.
         */
        override fun bind(item: DailyWeatherItem) {
            dateView.text = item.dayLabel
            timeUntilView.text = item.date
            temperatureView.run {
                val range = item.range
                if (range.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = range
                }
            }
            iconView.visibility = if (item.icon == null) View.GONE else View.VISIBLE
            iconView.setImageDrawable(item.icon)
        }
    }

    /**
     * The click listener is set again in each bind, so it always targets the item currently bound.
     */
    inner class EventViewHolder(
            view: View
    ) : TileViewHolder<EventItem>(view) {
        private val headerView = itemView.findViewById<TextView>(R.id.header_text_view)
        private val contentView = itemView.findViewById<TextView>(R.id.content_text_view)
        private val iconView = itemView.findViewById<ImageView>(R.id.icon_image_view)

        override fun bind(item: EventItem) {
            headerView.text = item.title
            contentView.run {
                val timeText = item.timeText
                if (timeText.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = timeText
                }
            }
            itemView.setOnClickListener { v ->
                item.onClick(itemView.context, v)

                observeLifecycle()
            }

            // A color of 0 falls back to accentColor for the icon tint.
            val color = item.color.takeIf { it != 0 } ?: accentColor
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color))
        }
    }

    /**
     * Gets its forecast once, in init from getWeatherItems(), and bind does nothing, so a recycled
     * holder keeps the array from the time it was created.
     */
    inner class HourlyWeatherViewHolder(
            view: View
    ) : TileViewHolder<HourlyWeatherItem>(view) {
        private val hourlyList = itemView.findViewById<RecyclerView>(R.id.recycler_view_hourly)

        init {
            val adapter = HourlyForecastAdapter(
                    layoutId = R.layout.weather_tile_hourly,
                    onClickListener = dataSource.onClickListener
            )
            adapter.setItems(getWeatherItems())

            hourlyList.adapter = adapter
        }

        override fun bind(item: HourlyWeatherItem) {
            // do nothing
        }
    }

    /**
     * The ordinal order of these constants is the order of rows within a day in
     * CalendarItem.compareTo.
     */
    enum class ItemType {
        HEADER,
        HOURLY_WEATHER,
        EVENT,
        BUTTON
    }
}

/** The at-a-glance controller, which the agenda calls the screen (as WeatherProvider does). */
private val LauncherRoot.screen: AtAGlanceController
    get() = gestures
