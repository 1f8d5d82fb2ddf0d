/*
 * Fills a dialog builder with a usage summary. It sets a title and a layout whose counter fades in
 * while counting up to maxOpens, and whose message gives totalOpens, with the recorded dates added
 * when they cover little of the span. A neutral button opens a ranked sheet of topApps. The
 * private extensions at the end map the names this code uses onto the sheet and builder members it
 * calls, so invoke reads as a plain builder script.
 */
package app.purchase

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.format.DateFormat
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.dialog.SimpleSelectionItem
import java.util.Locale

/**
 * The recorded period runs from startTime to endTime inside the span from spanStart to spanEnd,
 * all millisecond times passed to DateFormat.format; maxOpens drives the animated counter and
 * totalOpens the message and sheet title.
 */
class UsageStatsDialogAction(
        private val endTime: Long,
        private val startTime: Long,
        private val spanEnd: Long,
        private val spanStart: Long,
        private val totalOpens: Int,
        private val maxOpens: Int,
        private val topApps: List<UsageStatsDialogFactory.TopAppInfo>
) : Function1<SimpleSelectionItem.DialogBuilder, Unit> {
    override fun invoke(builder: SimpleSelectionItem.DialogBuilder) {
        builder.setTitleRes(R.string.dialog_usage_title)
        builder.setLayoutBinder(
                R.layout.usage_dialog
        ) { sheet, view ->
            val textView = view.findViewById<TextView>(R.id.usage_counter)
            textView.setTypeface(sheet.mainActivity.textRenderer.fontSet.getTypeface(true, false))
            val messageView = view.findViewById<TextView>(R.id.content_text_view)
            val format = DateFormat.getBestDateTimePattern(
                    Locale.getDefault(), "MMMd"
            )
            // For a 10-day span with 6 recorded days the ratio is 0.6, so the range is shown. If
            // the span is zero, the float division gives Infinity and only the count appears, or
            // NaN when the period is zero too, and then the range is shown because NaN >= 0.9 is
            // false.
            val ratio = (endTime - startTime).toFloat() / (spanEnd - spanStart)
            // Show the date range only when the recorded period covers less than 90% of the span
            val text = if (ratio >= 0.9) "$totalOpens"
            else "$totalOpens (${DateFormat.format(format, startTime)} - " +
                    "${DateFormat.format(format, endTime)})"
            messageView.text = sheet.context
                    .getString(R.string.dialog_usage_message_dynamic, text)
            // Over five seconds the counter's alpha goes from 0 to 1 while its number rises from 0
            // to maxOpens. animatedFraction is the interpolated value, so the count climbs fast
            // and then slows. toInt truncates, so with maxOpens 200 a fraction of 0.5 shows 100.
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 5000
                interpolator = DecelerateInterpolator(1.5f)
                addUpdateListener { animator ->
                    textView.alpha = animator.animatedFraction
                    textView.text = (maxOpens * animator.animatedFraction)
                            .toInt().toString()
                }
            }
            animator.start()
        }
        // The click replaces whatever dialog the manager holds with a choice sheet that cannot be
        // dismissed, titled with totalOpens.
        builder.setNeutralButton(
                R.string.dialog_usage_button_top_apps
        ) { sheet, view ->
            sheet.mainActivity.dialogManager.setDialog(ChoiceSheet<AppInfo>(sheet.mainActivity) {
                setDismissable(false)
                setTitle(sheet.context.getString(
                        R.string.dialog_top_apps_title, totalOpens
                ))
                // Rows keep the order of topApps and are numbered from 1 through index + 1.
                topApps.forEachIndexed { index, app ->
                    val appInfo = app.itemInfo
                    val openCount = app.openCount
                    addItem(appInfo,
                            title = sheet.context.getString(
                                    R.string.dialog_top_apps_item_title,
                                    (index + 1).toString(),
                                    appInfo.getTitle()
                            ),
                            contentText = sheet.context.getString(
                                    R.string.dialog_top_apps_open_count,
                                    openCount
                            ),
                            iconLoader = { appInfo.loadIconAsync() }
                    )
                }
            })
        }
    }
}

/**
 * The root a sheet belongs to, and its context, under the names this dialog uses.
 */
private val SimpleDialogSheet.mainActivity: LauncherRoot
    get() = manager

private val SimpleDialogSheet.context: Context
    get() = ui

/**
 * Inflates [layoutRes] into the sheet's content area and lets [binder] set it up when the sheet
 * is shown (the layout slot of the builder).
 */
private fun SimpleSelectionItem.DialogBuilder.setLayoutBinder(layoutRes: Int, binder: (SimpleDialogSheet, View) -> Unit) {
    // The layout goes through the negative-button slot, and view!! throws a NullPointerException
    // if that slot passes a null view to the callback.
    setNegativeButton(layoutRes) { view -> binder(this, view!!) }
}

/** The builder's flags and items under the names this dialog uses. */
private fun <T : Any> ChoiceSheet<T>.Builder.setDismissable(dismissable: Boolean) {
    this.dismissable = dismissable
}

private fun <T : Any> ChoiceSheet<T>.Builder.setTitle(title: CharSequence) {
    this.title = title
}

/** A row without a selection mark: its title, a second line and an icon loaded when shown. */
private fun <T : Any> ChoiceSheet<T>.Builder.addItem(
    itemId: T,
    title: CharSequence,
    contentText: CharSequence?,
    iconLoader: suspend () -> Drawable?
) {
    addNoIndicatorSelection(itemId, title = title, description = contentText, icon = iconLoader)
}
