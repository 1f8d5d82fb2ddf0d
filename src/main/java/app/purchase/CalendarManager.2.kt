package app.purchase

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.view.View
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.dialog.SimpleDialogSheet
import kotlinx.coroutines.launch

class CalendarManager(private val context: Context, private val host: OnboardingProvider) {

    fun buildDialog(
        builder: SimpleSelectionItem.DialogBuilder,
        calEnabled: Boolean,
        showDialog: Boolean
    ) {
        with(builder) {
            setTitleRes(R.string.pref_calendar_home_events)
            addMessage(
                context.getString(
                    R.string.concatenation_space,
                    context.getString(R.string.pref_calendar_home_events_explanation),
                    context.getString(R.string.pref_calendar_agenda_launch_tip_long)
                )
            )
            addEnableToggle()
            setLayoutRes(resId = R.layout.dialog_content_at_a_glance_preview) { }
            if (calEnabled) {
                setPositiveButton(
                    text = if (showDialog) R.string.button_keep_enabled
                    else R.string.button_enable
                ) { d, v ->
                    handleClick(d, v, showDialog)
                }
            } else {
                // Without calendar access enabled no positive button is set, only the filter
                // subtext.
                setPositiveSubtext(host.getCalendarFilterText())
            }
            setNegativeButton(
                text = if (showDialog) R.string.button_disable else R.string.button_keep_disabled
            ) { d, _ ->
                if (showDialog) {
                    host.sharedPreferences().edit {
                        putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
                    }
                }
                d.dismiss()
            }
        }
    }

    fun requestCalendarPermission() {
        val permissionManager = host.permissionManager()
        permissionManager.requestPermissionInternal()
    }

    private fun dismissClick(dialog: SimpleDialogSheet, view: View) {
        dialog.neutralButton().getPreviewEvents().value = 2L
        dialog.dismiss()
    }

    private fun handleClick(dialog: SimpleDialogSheet, view: View, showDialog: Boolean) {
        // The dialog itself is the coroutine scope
        dialog.launch {
            // Any state other than DENIED or GRANTED does nothing, so the dialog stays open.
            when (dialog.neutralButton().permissionManager().requestPermission(Manifest.permission.READ_CALENDAR)) {
                PermissionState.DENIED -> {
                    // On denial the host's own permission request runs before the dialog closes.
                    requestCalendarPermission()
                    dialog.dismiss()
                }

                PermissionState.GRANTED -> {
                    // The enabled flag is written only when showDialog is false; when it is true
                    // the button reads "keep enabled" and the stored value is left alone.
                    if (!showDialog) {
                        host.sharedPreferences().edit {
                            putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true)
                        }
                    }
                    host.getPreviewEvents().value = 1L
                    host.getFeatureFlags().setFeature(OnboardingFeature.PRO_ONBOARDING_CALENDAR, this@CalendarManager)
                    dialog.dismiss()
                }

                else -> { /* ignore */ }
            }
        }
    }

    class EventSource(
        val id: Long,
        val name: String,
        val accountName: String
    )

    private fun readCalendars(calendarCursor: Cursor, result: MutableList<EventSource>) {
        /**
         * Column indexes are looked up once, before the row loop.
         */
        val keyIdIndex = calendarCursor.getColumnIndex("_id")
        val keyTitleIndex = calendarCursor.getColumnIndex("calendar_displayName")
        val keyAccountNameIndex = calendarCursor.getColumnIndex("account_name")
        
        /**
         * Reading starts from the cursor's current position, so an empty cursor adds nothing and
         * rows already passed are not read.
         */
        while (calendarCursor.moveToNext()) {
            // A null display name or account becomes an empty string, so EventSource fields are
            // never null.
            val title = calendarCursor.getString(keyTitleIndex) ?: ""
            val accountName = calendarCursor.getString(keyAccountNameIndex) ?: ""
            result.add(EventSource(
                id = calendarCursor.getLong(keyIdIndex),
                name = title,
                accountName = accountName
            ))
        }
    }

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
            // Rows equal to an event already in the list, or whose time is excluded, are skipped,
            // so a repeated cursor row is added only once.
            if (!target.contains(event) && !event.time.isExcluded()) {
                target.add(event)
            }
        }
    }

}
