/*
 * A grid row that shows the time and date in an at-a-glance tile and handles taps on it. When the
 * tile is shown, onShow fills the clock and date views from the launcher's clock widget and hides
 * whichever one is switched off. It then reports a scroll offset measured from the topmost visible
 * view. Taps arrive through onBind and go to onClick, which opens the calendar for the agenda or
 * the alarm list for the clock. A long press tries the calendar first, then opens settings when
 * the feature flag allows it.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.AlarmClock
import android.view.View
import androidx.core.view.isVisible
import app.purchase.TileAdapter as LauncherTileAdapter
import common.withNewTaskFlags
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.settings.SettingsFactory
import dralalio.launcher.util.ViewUtils

/**
 * A negative index is passed on unchanged as the height argument; any other index becomes the
 * height of that many grid rows, so index 3 gives grid.heightForRows(3) and index -1 gives -1.
 */
class ClockHsi(launcher: LauncherRoot,
               private val showText: Boolean,
               private val showSubtitle: Boolean,
               secondary: Boolean,
               index: Int
) : FixedHeightRow(launcher, 2, 0x600000001, if (index < 0) index else launcher.grid.heightForRows(index)), GridItem {
    /**
     * getPosition2 reports this value, which starts at 0.
     */
    private var position = 0
    private val clockType = if (secondary) Alignment.CLOCK_SECONDARY else Alignment.CLOCK
    private val clockWidget = launcher.getClockWidget()

    override fun getAlignment() = clockType

    override fun getPosition2() = position

    override fun equals(other: Any?) = other is ClockHsi

    override fun hashCode() = super.hashCode()

    override fun onShow(holder: LauncherTileAdapter.TileViewHolder) {
        super.onShow(holder)

        (holder as AtAGlanceTile).apply {
            // Text is refreshed only while the view is shown; a hidden view keeps its old text.
            if (showText) {
                clockView.text = clockWidget.getTimeText()
            }
            clockView.isVisible = showText

            if (showSubtitle) {
                dateView.text = clockWidget.formatDateNow()
            }
            dateView.isVisible = showSubtitle

            updateContent()

            // Distance from the top of the topmost visible content to the bottom of the tile
            launcher.getLayoutMetrics().setScrollOffset(when {
                // The first visible view wins: clock, then the agenda container if the date or
                // event text shows, else 0. With an item height of 300 and a clock top of 40, the
                // offset is 260.
                clockView.isVisible ->
                    holder.itemView.height - clockView.top
                dateView.isVisible || eventPrimaryText.isVisible ->
                    holder.itemView.height - agendaContainer.top
                else -> 0
            })
        }
    }

    /** The tile adapter hands a tap on the clock or the agenda to onBind. */
    override fun onBind(holder: LauncherTileAdapter.TileViewHolder, source: View) {
        onClick(holder, source)
    }

    override fun onClick(holder: LauncherTileAdapter.TileViewHolder, view: View): Boolean {
        super.onClick(holder, view)
        when (view.id) {
            R.id.agenda_container -> {
                launcher.gestures.launchCalendar()
            }
            R.id.clock -> {
                // Open the alarm clock
                val intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
                intent.withNewTaskFlags()
                // The clock's screen rectangle goes to the launched activity as its source bounds.
                intent.sourceBounds = view.getScreenBounds()
                // Falls back to default options when the view yields none.
                val options = ViewUtils.getActivityOptions(view)
                    ?: ViewUtils.makeDefaultOptions(context)

                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    // No alarm clock installed
                    ErrorLogger.showAppNotAvailable(context)
                } catch (e: Exception) {
                    ErrorLogger.reportUnknownError(context, e)
                }
            }
        }
        // Reports the tap as handled for every view id, including ids that match no branch.
        return true
    }

    override fun onLongClick(holder: LauncherTileAdapter.TileViewHolder, view: View): Boolean {
        // An agenda long press is consumed only if the calendar actually opens; otherwise it falls
        // through to the settings path.
        if (view.id == R.id.agenda_container && launcher.gestures.tryOpenCalendar()) {
            return true
        }
        // Returning false leaves the long press unhandled.
        if (!FeatureFlags.isSettingsEnabled()) {
            return false
        }
        // Open the settings page
        launcher.getDialogs().show(SettingsFactory(launcher))
        return true
    }

    override fun toString() = "DgvlzxaVQN0"
}

// The root's parts in the getter form this row calls them by.
private fun LauncherRoot.getLayoutMetrics() = layoutMetrics
/**
 * The root's dialog manager, which shows the settings sheet.
 */
private fun LauncherRoot.getDialogs() = dialogManager
