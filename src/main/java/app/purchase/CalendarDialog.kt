/*
 * Shows calendar content in a bottom-sheet list through a `CalendarAdapter` that uses the weather
 * theme. The dialog listens to clock ticks from construction until dismissal, and each tick
 * reloads the rows while any events exist.
 */
package app.purchase

import android.Manifest
import android.content.Context
import android.view.ContextThemeWrapper
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.RecyclerSheetDialog
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.weather.WeatherManager

class CalendarDialog(
    host: DialogHost,
    model: CalendarDialogModel,
) : RecyclerSheetDialog<CalendarDialogModel>(host, model, R.string.calendar_dialog_title), ClockWidget.TickListener {
    private val themedContext: Context = ContextThemeWrapper(host.activity, WeatherManager.getThemeStyle(
        host.activity,
    ))
    /**
     * Computed once: true only when calendar access is off, the platform has runtime permissions,
     * and the activity asks for a rationale.
     */
    private val showRationale = !model.calendarEnabled && SdkVersionFlags.hasRuntimePermissions
            && host.activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)
    private val calendarAdapter = CalendarAdapter(manager, themedContext, model, showRationale)

    init {
        manager.clockWidget.addListener(this)
        recyclerView.adapter = calendarAdapter
    }

    override fun onDismiss() {
        // The tick listener is removed before the adapter is marked dismissed, so no reload
        // follows dismissal.
        manager.clockWidget.removeListener(this)
        calendarAdapter.setDismissed(true)
        super.onDismiss()
    }

    override fun onTick(timestamp: Long) {
        if (model.calendarEvents.isNotEmpty()) calendarAdapter.reloadItems()
    }

    private val launcher get() = manager
}

/** The activity the dialogs are shown in. */
private val DialogHost.activity: BaseActivity
    get() = ui
