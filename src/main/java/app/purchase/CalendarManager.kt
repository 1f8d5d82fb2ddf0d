/*
 * Reads the device's calendars and event instances from the CalendarContract provider, and drives
 * the dialogs that choose, enable and introduce calendar events. Hidden calendars are stored as
 * one comma-separated ID string in settings. calendarFilterIds parses that string,
 * buildCalendarExclusionClause turns it into a NOT IN clause, and queryInstances and queryCursor
 * run the query and hand the cursor to a row reader. When the agenda feature flag is off, the
 * event queries return built preview events instead of provider rows. The filter dialog asks for
 * permission, queries calendars off the main thread, shows a ChoiceSheet and saves the unchecked
 * IDs, in that order.
 */
package app.purchase

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.weather.WeatherProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Acts as both a purchase listener and the onboarding provider for the calendar card, so the same
 * object answers entitlement changes and the onboarding system's questions about that card. All
 * settings, dialogs and permissions go through the LauncherScreen passed in.
 */
class CalendarManager(private val host: LauncherScreen) : PurchaseModel.PurchaseListener, OnboardingProvider {

    private val context = host.context

    init {
        // Registration happens on construction, so the manager receives onStateChanged calls from
        // the moment it exists.
        host.navigator.addListener(this, true)
    }

    /**
     * Parses the stored hidden-calendar IDs. A null or empty setting gives an empty list, and so
     * does any piece that is not a whole number, because one NumberFormatException drops the whole
     * list. For example "3,7" gives [3, 7], while "3,x" or "3, 7" (with a space) gives [], which
     * means no calendar is hidden.
     */
    private fun calendarFilterIds(): List<Long> {
        val filter = host.settings.getString("dralalio.launcher.key.CALENDAR_ID_FILTER", "")
        if (filter.isNullOrEmpty()) {
            return emptyList()
        }
        return try {
            filter.split(",").map { it.toLong() }
        } catch (e: NumberFormatException) {
            emptyList()
        }
    }

    /**
     * Reads every calendar, sorted by account, then display name, then ID, so the calendars of one
     * account sit next to each other. BuildEventListAction relies on that when it places its
     * account subheaders. The row is read by position, so indexes 0, 1 and 3 must stay matched to
     * calendarProjection. Without calendar permission the result is empty.
     */
    private fun queryCalendars(): List<EventSource> {
        val items = ArrayList<EventSource>()
        queryCursor(CalendarContract.Calendars.CONTENT_URI.buildUpon().build(),
                calendarProjection, null, "account_name ASC, calendar_displayName ASC, _id ASC") { cursor ->
            while (cursor.moveToNext()) {
                items.add(EventSource(cursor.getLong(0), cursor.getString(1), cursor.getString(3)))
            }
        }
        return items
    }

    /**
     * With no calendars, a sheet with only a title and an OK button is shown in place of the
     * checklist.
     */
    private fun showCalendarList(calendars: List<EventSource>) {
        if (calendars.isEmpty()) {
            host.dialogManager.showSheet {
                with(this) {
                    setTitleRes(R.string.pref_calendar_home_list)
                    setPositiveButton(R.string.button_okay) { sheet, _ -> sheet.dismiss() }
                }
            }
            return
        }
        val ids = calendars.mapTo(ArrayList()) { it.id }
        // The stored filter holds the hidden calendars, so the visible ones are all others.
        val selected = ids - calendarFilterIds()
        // BuildEventListAction receives the visible IDs as the items to check and the full ID list
        // as the set from which it later subtracts the user's choices.
        host.dialogManager.setDialog(ChoiceSheet<Long>(host) {
            BuildEventListAction(calendars, selected, ids)(this)
            title = context.getString(R.string.pref_calendar_home_list)
        })
    }

    /**
     * The inverse of calendarFilterIds: [2, 5] is stored as "2,5", and an empty list as an empty
     * string, which calendarFilterIds reads as no filter. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private fun saveCalendarFilter(ids: List<Long>) {
        val serialized = ids.joinToString(",")
        host.settings.edit().putString("dralalio.launcher.key.CALENDAR_ID_FILTER", serialized).apply()
    }

    /**
     * Instance queries need the time window in the URI path, not in the selection, so the bounds
     * travel through buildTimeRangeUri.
     */
    private fun queryInstances(from: Long, to: Long, projection: Array<String>, selection: String?, sort: String?, onCursor: (Cursor) -> Unit) {
        queryCursor(buildTimeRangeUri(CalendarContract.Instances.CONTENT_URI, from, to), projection, selection, sort, onCursor)
    }

    /**
     * Appends begin and then end as path segments, the order the Instances content URI expects.
     * Swapping the arguments would ask for a reversed window.
     */
    private fun buildTimeRangeUri(uri: Uri, from: Long, to: Long): Uri {
        val builder = uri.buildUpon()
        ContentUris.appendId(builder, from)
        ContentUris.appendId(builder, to)
        return builder.build()
    }

    /**
     * Adds the hidden calendars to an existing selection. For example, start "a != 2" with hidden
     * IDs [4, 7] gives "a != 2 AND calendar_id NOT IN (4,7)". With a null or empty start it gives
     * just "calendar_id NOT IN (4,7)", and with no hidden IDs it returns start unchanged, which
     * may be null. The IDs come from Long parsing, so only digits and commas are appended.
     */
    private fun buildCalendarExclusionClause(start: String?): String? {
        val ignoredCalendars = calendarFilterIds()
        if (ignoredCalendars.isEmpty()) {
            return start
        }

        val exclude = StringBuilder()
        if (!start.isNullOrEmpty()) {
            exclude.append(start)
            exclude.append(" AND ")
        }
        exclude.append(CalendarContract.Instances.CALENDAR_ID).append(" NOT IN (")
        for ((i, id) in ignoredCalendars.withIndex()) {
            if (i != 0) exclude.append(",")
            exclude.append(id)
        }
        exclude.append(")")
        return exclude.toString()
    }

    /**
     * Leaves out the instances the user declined as an attendee, as well as hidden calendars,
     * before delegating.
     */
    suspend fun getSimpleCalendarEvents(from: Long, to: Long): List<CalendarEvent> {
        val selection = buildCalendarExclusionClause(
                "${CalendarContract.Instances.SELF_ATTENDEE_STATUS} != ${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}")
        return querySimpleCalendarEvents(from, to, selection)
    }

    /**
     * The clock widget's offset value is passed as the last argument of every event built here.
     * The busy flag only matters when the agenda flag is off: it suspends this coroutine for five
     * seconds before the preview list is returned.
     */
    internal suspend fun querySimpleCalendarEvents(from: Long, to: Long, selection: String?): List<CalendarEvent> {
        if (FeatureFlags.isAgendaEnabled()) {
            val items = ArrayList<CalendarEvent>()
            val foregroundColor = host.clockWidget.offset
            val startCal = Calendar.getInstance().apply { timeInMillis = from }
            val startDate = AppUtils.toJulianDay(startCal)
            // Each "column = day" term is a 0/1 expression, so sorting it DESC puts first the
            // events starting on the window's first Julian day, and next those ending on it.
            // Remaining ties go by start day, then timed before all-day (allDay 0 before 1), then
            // begin and event ID. Locale.ROOT keeps the day numbers in plain ASCII digits inside
            // the SQL.
            val sort = String.format(Locale.ROOT, "${CalendarContract.Instances.START_DAY} = %d DESC, ${CalendarContract.Instances.END_DAY} = %d DESC, ${CalendarContract.Instances.START_DAY} ASC, ${CalendarContract.Instances.ALL_DAY} ASC, ${CalendarContract.Instances.BEGIN} ASC,  ${CalendarContract.Instances.EVENT_ID} ASC", startDate, startDate)
            // Uses the seven-column eventProjection; the row reader below reads indexes 0 to 6 by
            // position.
            queryInstances(from, to, eventProjection, selection, sort) { cursor ->
                while (cursor.moveToNext()) {
                    items.add(CalendarEvent(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getLong(2),
                            cursor.getLong(3),
                            cursor.getInt(4),
                            cursor.getInt(5),
                            cursor.getInt(6) != 0,
                            foregroundColor
                    ))
                }
            }
            return items
        }

        if (FeatureFlags.isBusy()) {
            delay(5000L)
        }
        return buildPreviewEvents()
    }

    /**
     * The window starts now and ends one millisecond before midnight at the start of the day that
     * lies days ahead. For example, days = 2 at 15:00 covers 15:00 today up to 23:59:59.999
     * tomorrow. This function does not suspend, so the provider query runs on the caller's thread.
     */
    fun getEventsForDays(days: Int): List<CalendarEvent> {
        val startCal = Calendar.getInstance()
        val startTime = startCal.timeInMillis
        startCal.add(Calendar.DATE, days)
        AppUtils.clearTimeOfDay(startCal)

        val selection = buildCalendarExclusionClause(
                "${CalendarContract.Instances.SELF_ATTENDEE_STATUS} != ${CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED}")
        return queryEvents(startTime, startCal.timeInMillis - 1L, selection)
    }

    /**
     * Unlike querySimpleCalendarEvents, there is no busy delay here, and the sort is plain begin
     * time then event ID. The flag check comes first, so no provider query runs for preview
     * events.
     */
    private fun queryEvents(
            from: Long,
            to: Long,
            selection: String?
    ): List<CalendarEvent> {
        if (!FeatureFlags.isAgendaEnabled()) {
            return buildPreviewEvents()
        }

        val events = ArrayList<CalendarEvent>()
        val foregroundColor = host.clockWidget.offset
        // instanceProjection has ten columns. Index 7 (calendar_id) is skipped, a null
        // eventLocation at 8 becomes an empty string, and displayColor at 9 is read as an int.
        queryInstances(from, to, instanceProjection, selection, "begin ASC, event_id ASC") { cursor ->
            while (cursor.moveToNext()) {
                events.add(CalendarEvent(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getLong(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getInt(6) != 0,
                        cursor.getString(8) ?: "",
                        cursor.getInt(9),
                        foregroundColor
                ))
            }
        }
        return events
    }

    /**
     * A SecurityException leaves the cursor null, so onCursor never runs and callers get empty
     * lists instead of an error. Other exceptions from the query still propagate. A null result
     * from the resolver is handled the same way as a missing permission.
     */
    private fun queryCursor(uri: Uri, projection: Array<String>, selection: String?, sort: String?, onCursor: (Cursor) -> Unit) {
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, null, sort)
        } catch (e: SecurityException) {
            // Without calendar permission there is nothing to read.
        }
        // use closes the cursor even if onCursor throws.
        cursor?.use { onCursor(it) }
    }

    fun createViewTimeIntent(time: Long = Calendar.getInstance().timeInMillis): Intent {
        val builder = CalendarContract.CONTENT_URI.buildUpon()
        builder.appendPath("time")
        ContentUris.appendId(builder, time)

        val intent = Intent(Intent.ACTION_VIEW)
                .setData(builder.build())
        return intent
    }

    /** Opens the device's calendar app. */
    fun createOpenCalendarIntent(): Intent =
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR)

    /**
     * Runs in the host's coroutine scope because the permission request suspends. The calendar
     * query moves to Dispatchers.Default, and the list is shown after withContext returns to the
     * launching context. Permission states other than granted or denied do nothing.
     */
    fun showCalendarFilterSelection() {
        host.launch {
            when (host.permissionManager.requestPermission("android.permission.READ_CALENDAR")) {
                PermissionState.GRANTED -> {
                    val calendars = withContext(Dispatchers.Default) {
                        queryCalendars()
                    }
                    showCalendarList(calendars)
                }
                PermissionState.DENIED_ONCE, PermissionState.DENIED_FOREVER -> requestCalendarPermission()
                else -> {
                }
            }
        }
    }

    /**
     * The onboarding dialog is shown while onboarding flag 2L is pending, or when there is no
     * calendar permission and onConfigured is null. In every other case a CalendarSettings is
     * built, and the dialog it produces is handed to the dialog manager through the callback.
     */
    fun showCalendarWidget(onConfigured: WeatherProvider?) {
        val hasCalendarPermission = host.permissionManager.hasCalendarPermission()

        if (host.onboarding.isPending(2L) || (!hasCalendarPermission && onConfigured == null)) {
            // Show preview.
            showCalendarOnboardingDialog()
            return
        }

        CalendarSettings(host, this, onConfigured, hasCalendarPermission) {
            host.dialogManager.setDialog(it)
        }
    }

    /**
     * buildDialog's calEnabled receives whether permission is held, and its showDialog receives
     * the stored events setting, which defaults to false.
     */
    fun showEventsPreferenceDialog() {
        val currentEventsEnabled = host.settings.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
        val eventsEnabled = host.permissionManager.hasCalendarPermission()
        host.dialogManager.showSheet(false) {
            buildDialog(this, eventsEnabled, currentEventsEnabled)
        }
    }

    fun requestCalendarPermission() {
        host.permissionManager.requestPermissionOn(host, "android.permission.READ_CALENDAR",
                R.string.dialog_permission_required_calendar_appointments)
    }

    /**
     * When FeatureFlags.isEnabled() is true, the result is an empty list. Otherwise four sample
     * events are built around the current day and hour, with IDs 0 to 3.
     */
    private fun buildPreviewEvents(): List<CalendarEvent> {
        if (FeatureFlags.isEnabled()) {
            return emptyList()
        }
        val now = Calendar.getInstance()
        val today = AppUtils.toJulianDay(now)
        val currentTime = now.timeInMillis
        val foregroundColor = host.clockWidget.offset

        // Movie night event.
        now.set(Calendar.HOUR_OF_DAY, 22)
        now.set(Calendar.MINUTE, 30)
        val movieNightStart = now.timeInMillis
        // HOUR_OF_DAY 24 is normalized by the lenient calendar to 00:00 of the next day, so the
        // second event ends at the coming midnight and now moves to that next day.
        now.set(Calendar.HOUR_OF_DAY, 24)
        now.set(Calendar.MINUTE, 0)
        val movieNightEnd = now.timeInMillis

        // Niagara trip event.
        now.add(Calendar.DAY_OF_YEAR, 2)
        val niagaraDay = AppUtils.toJulianDay(now)
        val niagaraStart = now.timeInMillis

        // Pick-up event.
        now.add(Calendar.DAY_OF_YEAR, 5)
        val pickupDay = AppUtils.toJulianDay(now)

        now.set(Calendar.HOUR_OF_DAY, 10)
        now.set(Calendar.MINUTE, 0)
        val pickupStart = now.timeInMillis
        now.set(Calendar.HOUR_OF_DAY, 10)
        now.set(Calendar.MINUTE, 15)
        val pickupEnd = now.timeInMillis

        val birthdayDisplayColor = ResourceHelper.getColor(context, R.color.niagara_light_blue)
        val otherDisplayColor = ResourceHelper.getColor(context, R.color.niagara_mid_blue)

        return listOf(
                CalendarEvent(
                        0L,
                        context.getString(R.string.calendar_preview_event_birthday),
                        currentTime,
                        currentTime,
                        today,
                        today,
                        true,
                        "",
                        birthdayDisplayColor,
                        foregroundColor
                ),
                CalendarEvent(
                        1L,
                        context.getString(R.string.calendar_preview_event_movie_night),
                        movieNightStart,
                        movieNightEnd,
                        today,
                        today,
                        false,
                        "",
                        otherDisplayColor,
                        foregroundColor
                ),
                CalendarEvent(
                        2L,
                        context.getString(R.string.calendar_preview_event_niagara_trip),
                        niagaraStart,
                        niagaraStart,
                        niagaraDay,
                        niagaraDay,
                        true,
                        context.getString(R.string.calendar_preview_event_niagara_trip_location),
                        otherDisplayColor,
                        foregroundColor
                ),
                CalendarEvent(
                        3L,
                        context.getString(R.string.calendar_preview_event_niagara_trip_pick_up),
                        pickupStart,
                        pickupEnd,
                        pickupDay,
                        pickupDay,
                        false,
                        "",
                        otherDisplayColor,
                        foregroundColor
                )
        )
    }

    /**
     * Shows the first two preview events as a sample agenda inside the sheet, then asks for
     * calendar permission when OK is pressed.
     */
    private fun showCalendarOnboardingDialog() {
        host.dialogManager.showSheet(false) {
            with(this) {
                setTitleRes(R.string.calendar_dialog_title)
                setMessageRes(R.string.pref_calendar_agenda_launch_tip_short)

                setNegativeButton(R.layout.calendar_dialog_content_agenda_preview) { view ->
                    val events = buildPreviewEvents()
                    val firstEvent = view!!.findViewById<View>(R.id.event_1)
                    val secondEvent = view.findViewById<View>(R.id.event_2)
                    EventViewHolder(firstEvent).bind(CalendarAdapter.EventItem(this@CalendarManager.host, events[0]))
                    EventViewHolder(secondEvent).bind(CalendarAdapter.EventItem(this@CalendarManager.host, events[1]))
                    // The events start invisible and animate to full opacity from a coroutine
                    // launched once the layout has been bound.
                    firstEvent.alpha = 0.0f
                    secondEvent.alpha = 0.0f
                    // Fade the preview events in.
                    launch {
                        firstEvent.animate().alpha(1.0f)
                        secondEvent.animate().alpha(1.0f)
                    }
                }

                // On grant, onboarding flag 2L is added (the flag showCalendarWidget checks), the
                // calendar is refreshed and the sheet closes. On denial, the permission rationale
                // is shown and the sheet closes. Any other state leaves the sheet open.
                setPositiveButton(R.string.button_okay) { sheet, _ ->
                    sheet.launch {
                        when (sheet.manager.permissionManager.requestPermission("android.permission.READ_CALENDAR")) {
                            PermissionState.GRANTED -> {
                                sheet.manager.onboarding.addFlag(2L)
                                sheet.manager.gestures.refreshCalendar()
                                sheet.dismiss()
                            }
                            PermissionState.DENIED_ONCE, PermissionState.DENIED_FOREVER -> {
                                requestCalendarPermission()
                                sheet.dismiss()
                            }
                            else -> {
                            }
                        }
                    }
                }
                setCancelButton { sheet, _ -> sheet.dismiss() }
            }
        }
    }

    /**
     * The upgrade step of version 410 (BootManager): the calendar card is offered to users who
     * update, as a purchase change offers it.
     */
    fun runBoot(launcher: dralalio.launcher.core.LauncherRoot) {
        // Uses the same check as onStateChanged: the calendar card is queued only while onboarding
        // flag 1L is pending.
        if (launcher.onboarding.isPending(1L)) {
            launcher.onboarding.show(OnboardingFeature.PRO_ONBOARDING_CALENDAR, this)
        }
    }

    /**
     * The entitlements value is not read; any purchase state change just re-checks the pending
     * flag.
     */
    override fun onStateChanged(entitlements: PurchaseModel.Entitlements) {
        if (host.onboarding.isPending(1L)) {
            host.onboarding.show(OnboardingFeature.PRO_ONBOARDING_CALENDAR, this)
        }
    }

    /**
     * This provider serves a single feature. require throws IllegalArgumentException for any other
     * value, and createDialog keeps the same rule.
     */
    override fun isFeaturePending(feature: OnboardingFeature): Boolean {
        require(feature == OnboardingFeature.PRO_ONBOARDING_CALENDAR)
        return host.onboarding.isPending(1L)
    }

    /**
     * Builds the onboarding card item. Clicking it opens the events preference dialog rather than
     * granting anything directly.
     */
    override fun createDialog(feature: OnboardingFeature, builder: DialogChoiceItem.ItemBuilder): DialogChoiceItem {
        require(feature == OnboardingFeature.PRO_ONBOARDING_CALENDAR)
        return DialogChoiceItem(
                builder,
                R.string.pref_calendar_home_events_explanation,
                user = R.string.button_more,
                extras = R.drawable.ic_event_24dp,
                clickListener = { _, _ -> showEventsPreferenceDialog() }
        )
    }

  /**
   * Describes the members a host exposes: preferences, the clock widget, the onboarding state
   * value and the onboarding provider.
   */
  interface Host {
    val preferences: SharedPreferences
    val clockWidget: ClockWidget
    val onboardingState: MutableLiveData<Long>
    val onboardingProvider: OnboardingProvider
  }

  private var calendars : List<EventSource> = emptyList()

  /**
   * Receives the hidden IDs, that is, all listed calendars minus the checked ones, from
   * BuildEventListAction.
   */
  private fun setCalendarFilter( sources : List<Long> ) : Unit {
    // The hidden calendars go to the one filter setting the queries read (CALENDAR_ID_FILTER).
    saveCalendarFilter( sources )
  }

  /**
   * Holds whether calendar events were enabled when the dialog opened, so its actions know whether
   * a stored setting has to be turned off.
   */
  private inner class EnableDialogBuilder( private val calendarEventsEnabled : Boolean ) {

    /**
     * Fills the at-a-glance preview with live values: current time and font, today's date, the
     * first forecast's temperature and icon, and the first preview event with its time label.
     */
    private inner class BindDialogViewAction : ( SimpleDialogSheet, View ) -> Unit {

      override fun invoke( sheet : SimpleDialogSheet, view : View ) : Unit {
        val clock : TextView = view.findViewById<TextView>( R.id.clock )
        val date : TextView = view.findViewById<TextView>( R.id.date )
        val weatherIcon : ImageView = view.findViewById<ImageView>( R.id.weather_icon )
        val temperature : TextView = view.findViewById<TextView>( R.id.weather_temperature )
        val eventText : TextView = view.findViewById<TextView>( R.id.event_text_primary )
        val forecast = sheet.icon.weather.forecasts.first()
        val clockWidget = host.clockWidget
        clock.text = clockWidget.timeText
        clock.typeface = sheet.manager.textRenderer.fontSet.pick(false, false)
        date.text = clockWidget.formatDateNow()

        val sequence : CharSequence? = forecast.getText()
        // A null or empty temperature text removes the view with GONE, so it takes up no room in
        // the layout.
        if ( !sequence.isNullOrEmpty() ) {
          temperature.visibility = View.VISIBLE
          temperature.text = sequence
        } else {
          temperature.visibility = View.GONE
        }
        // A view's findViewById matches its own ID, so this resolves to weatherIcon itself, typed
        // as AppCompatImageView.
        weatherIcon.findViewById<AppCompatImageView>( R.id.weather_icon )
              .setImageDrawable( forecast.getIcon( view.context ) )

        val preview = buildPreviewEvents()[ 0 ]
        val event
            = TimeSlotLabel( sheet.ui, clockWidget, listOf( preview ), Long.MAX_VALUE )
        // The event line is the preview event's title followed directly by the label TimeSlotLabel
        // formats for the current moment.
        val s = "${ preview.title }${ event.formatLabel( System.currentTimeMillis() ) }"
        // Hidden at first, faded in once the dialog has settled
        eventText.visibility = View.VISIBLE
        eventText.alpha = 0f
        eventText.text = s
        // The 800 ms delay runs in the sheet's coroutine scope before ViewUtils.fadeIn brings the
        // text in.
        sheet.launch {
          delay( 800L )
          ViewUtils.fadeIn( eventText ) }
      }
    }

    /**
     * Turns off the stored events setting only if it was on, then sets the onboarding state to 1L,
     * queues the calendar card and closes the sheet.
     */
    private inner class DisableCalendarEventsAction() : ( SimpleDialogSheet, View ) -> Unit {

      override fun invoke( sheet : SimpleDialogSheet, view : View ) : Unit {
        if ( calendarEventsEnabled ) {
          host.settings.edit { putBoolean( "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false ) }
        }

        host.onboardingState.value = 1L
        host.onboarding.show( OnboardingFeature.PRO_ONBOARDING_CALENDAR, this@CalendarManager )

        sheet.dismiss()
      }
    }
  }

  /**
   * The items parameter holds the IDs to pre-check (the visible calendars) and currentFilter holds
   * every listed ID. The saved result is currentFilter minus the final selection. For example, all
   * [1, 2, 3] with [1] checked saves "2,3".
   */
  private inner class BuildEventListAction( private val calendars : List<EventSource>,
      private val items : List<Long>, private val currentFilter : List<Long> )
      : ( ChoiceSheet<Long>.Builder ) -> Unit {

    override fun invoke( k : ChoiceSheet<Long>.Builder ) : Unit {
      k.setTitleRes( R.string.pref_calendar_filter )
      k.showProBadge()

      var previousName : String? = null
      for ( i in calendars.indices ) {
        val calendar = calendars[ i ]
        val accountName = calendar.accountName
        // A subheader is added each time the account changes from the previous row. For example,
        // accounts A, A, B give the headers A and B. A null account adds no header but still
        // resets the comparison.
        if ( accountName != previousName ) {
          accountName?.let { k.addSubheader( it ) }
          previousName = accountName
        }
        // Fall back to a placeholder when the name is empty or just repeats the account name
        val name : CharSequence = calendar.name.takeUnless { it.isNullOrEmpty() || it == accountName }
              ?: context.getString(R.string.events_placeholder_name)
        k.addCheckbox( calendar.id, title = name )
      }
      k.checkItems( items )

      k.onSelectionComplete( false ) { sources : Collection<Long> ->
            setCalendarFilter( currentFilter - sources ) }
    }
  }

    /**
     * The positive button exists only when calEnabled is true. Its label and the neutral button's
     * label depend on showDialog: "keep enabled" or "disable" when it is set, and "enable" or
     * "keep disabled" when it is not. Without calEnabled, a subtext replaces the positive button.
     */
    fun buildDialog(
        builder: SimpleSelectionItem.DialogBuilder,
        calEnabled: Boolean,
        showDialog: Boolean
    ) {
        with(builder) {
            setTitleRes(R.string.pref_calendar_home_events)
            // Joins the explanation and the long launch tip through the concatenation_space format
            // string.
            setMessage(
                context.getString(
                    R.string.concatenation_space,
                    context.getString(R.string.pref_calendar_home_events_explanation),
                    context.getString(R.string.pref_calendar_agenda_launch_tip_long)
                )
            )
            addEnableToggle(host.navigator, calEnabled, null)
            setNegativeButton(R.layout.dialog_content_at_a_glance_preview) { }
            if (calEnabled) {
                setPositiveButton(
                    labelRes = if (showDialog) R.string.button_keep_enabled
                    else R.string.button_enable
                ) { d, v ->
                    handleClick(d, v, showDialog)
                }
            } else {
                setPositiveSubtext(host.context.getText(R.string.pref_calendar_home_list))
            }
            // Disabling writes false only when showDialog is set; otherwise the button just closes
            // the sheet.
            setNeutralButton(
                labelRes = if (showDialog) R.string.button_disable else R.string.button_keep_disabled
            ) { d, _ ->
                if (showDialog) {
                    this@CalendarManager.host.settings.edit {
                        putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
                    }
                }
                d.dismiss()
            }
        }
    }

    /**
     * Sets the onboarding state to 2L before closing, unlike handleClick, which sets it to 1L.
     */
    private fun dismissClick(dialog: SimpleDialogSheet, view: View) {
        dialog.manager.onboardingState.value = 2L
        dialog.dismiss()
    }

    /**
     * Requests permission from within the dialog's own scope. On grant, the events setting is
     * written as true only when it was not already stored as on, then the onboarding state is set
     * to 1L and the card is queued. Denial shows the rationale. Other states leave the dialog
     * open.
     */
    private fun handleClick(dialog: SimpleDialogSheet, view: View?, showDialog: Boolean) {
        // The dialog itself is the coroutine scope
        dialog.launch {
            when (dialog.manager.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
                PermissionState.DENIED_ONCE, PermissionState.DENIED_FOREVER -> {
                    requestCalendarPermission()
                    dialog.dismiss()
                }

                PermissionState.GRANTED -> {
                    if (!showDialog) {
                        host.settings.edit {
                            putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true)
                        }
                    }
                    host.onboardingState.value = 1L
                    host.onboarding.show(OnboardingFeature.PRO_ONBOARDING_CALENDAR, this@CalendarManager)
                    dialog.dismiss()
                }

                else -> { /* ignore */ }
            }
        }
    }

    /**
     * Looks columns up by name, so this reader does not depend on projection order. Null titles
     * and account names become empty strings, whereas queryCalendars keeps them as null.
     */
    private fun readCalendars(calendarCursor: Cursor, result: MutableList<EventSource>) {
        val keyIdIndex = calendarCursor.getColumnIndex("_id")
        val keyTitleIndex = calendarCursor.getColumnIndex("calendar_displayName")
        val keyAccountNameIndex = calendarCursor.getColumnIndex("account_name")
        
        while (calendarCursor.moveToNext()) {
            val title = calendarCursor.getString(keyTitleIndex) ?: ""
            val accountName = calendarCursor.getString(keyAccountNameIndex) ?: ""
            result.add(EventSource(
                id = calendarCursor.getLong(keyIdIndex),
                name = title,
                accountName = accountName
            ))
        }
    }

    /**
     * Reads columns by name and passes currentNumDays as the last constructor argument. An event
     * equal to one already in target is skipped, so running several cursors into the same list
     * does not duplicate entries.
     */
    private fun readEvents(cursor: Cursor, target: MutableList<CalendarEvent>, currentNumDays: Int) {
        val keyEventIdIndex = cursor.getColumnIndex("event_id")
        val keyTitleIndex = cursor.getColumnIndex("title")
        val keyBeginIndex = cursor.getColumnIndex("begin")
        val keyEndIndex = cursor.getColumnIndex("end")
        val keyStartDayIndex = cursor.getColumnIndex("startDay")
        val keyEndDayIndex = cursor.getColumnIndex("endDay")
        val keyAllDayIndex = cursor.getColumnIndex("allDay")

        while (cursor.moveToNext()) {
            val title = cursor.getString(keyTitleIndex) ?: ""
            val event = CalendarEvent(
                cursor.getLong(keyEventIdIndex),
                title,
                cursor.getLong(keyBeginIndex),
                cursor.getLong(keyEndIndex),
                cursor.getInt(keyStartDayIndex),
                cursor.getInt(keyEndDayIndex),
                cursor.getInt(keyAllDayIndex) != 0,
                currentNumDays
            )
            if (!target.contains(event)) {
                target.add(event)
            }
        }
    }

    /**
     * A data class, so two sources are equal only when ID, name and account name all match. The
     * names are nullable because provider columns can be null.
     */
    data class EventSource(
            val id: Long,
            val name: String?,
            val accountName: String?
    )

    /**
     * The positional reads in queryCalendars, querySimpleCalendarEvents and queryEvents depend on
     * these column orders. Inserting or reordering a name shifts every index that follows it.
     */
    companion object {
        private val calendarProjection = arrayOf("_id", "calendar_displayName", "calendar_color", "account_name")
        private val eventProjection = arrayOf("event_id", "title", "begin", "end", "startDay", "endDay", "allDay")
        private val instanceProjection = arrayOf("event_id", "title", "begin", "end", "startDay", "endDay", "allDay",
                "calendar_id", "eventLocation", "displayColor")
    }
}

/** The root, under the name the events sheet's preview binder reads it by. */
private val SimpleDialogSheet.icon: dralalio.launcher.core.LauncherRoot
    get() = manager

/** The root's permission manager under the name CalendarMonitor and WeatherProvider use. */
val LauncherScreen.permissions: PermissionManager
    get() = permissionManager

/**
 * Binds one event of the agenda preview (calendar_tile_event views) outside the agenda list, as
 * the agenda's own event holder does: title, time line (hidden when empty) and the event colour
 * on the icon, the accent colour when the event has none.
 */
private class EventViewHolder(private val view: View) {
    /**
     * A colour value of 0 counts as no colour, so the fallback resource colour is used in its
     * place.
     */
    fun bind(item: CalendarAdapter.EventItem) {
        view.findViewById<TextView>(R.id.header_text_view).text = item.title
        val contentView = view.findViewById<TextView>(R.id.content_text_view)
        val timeText = item.timeText
        contentView.visibility = if (timeText.isNullOrEmpty()) View.GONE else View.VISIBLE
        contentView.text = timeText
        val color = item.color.takeIf { it != 0 } ?: ResourceHelper.getColor(view.context, R.color.niagara_mid_blue)
        androidx.core.widget.ImageViewCompat.setImageTintList(
            view.findViewById<ImageView>(R.id.icon_image_view), android.content.res.ColorStateList.valueOf(color))
    }
}
