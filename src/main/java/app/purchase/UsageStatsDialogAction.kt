package app.purchase

import android.animation.ValueAnimator
import android.text.format.DateFormat
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.dialog.SimpleDialogSheet
import java.util.Locale

class UsageStatsDialogAction(
        private val endTime: Long,
        private val startTime: Long,
        private val spanEnd: Long,
        private val spanStart: Long,
        private val totalOpens: Int,
        private val maxOpens: Int,
        private val topApps: List<UsageStatsDialogFactory.TopAppInfo>
) : Function1<SimpleDialogSheet.DialogBuilder, Unit> {
    override fun invoke(builder: SimpleDialogSheet.DialogBuilder) {
        builder.setTitleRes(R.string.dialog_usage_title)
        builder.setLayoutBinder(
                R.layout.usage_dialog
        ) { sheet, view ->
            val textView = view.findViewById<TextView>(R.id.usage_counter)
            textView.setTypeface(sheet.mainActivity.app.fonts.getTypeface(true, false))
            val messageView = view.findViewById<TextView>(R.id.content_text_view)
            // The skeleton gives a month-and-day pattern whose order and punctuation follow the
            // default locale.
            val format = DateFormat.getBestDateTimePattern(
                    Locale.getDefault(), "MMMd"
            )
            // Fraction of the span covered by recorded data. For example, 27 days out of 30 gives
            // 0.9. An empty span gives Infinity when the recorded period is nonzero, or NaN when
            // both are zero; NaN fails the test below, so the date range is shown.
            val ratio = (endTime - startTime).toFloat() / (spanEnd - spanStart)
            // Show the date range only when the recorded period covers less than 90% of the span
            val text = if (ratio >= 0.9) "$totalOpens"
            else "$totalOpens (${DateFormat.format(format, startTime)} - " +
                    "${DateFormat.format(format, endTime)})"
            messageView.text = sheet.context
                    .getString(R.string.dialog_usage_message_dynamic, text)
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 5000
                interpolator = DecelerateInterpolator(1.5f)
                addUpdateListener { animator ->
                    textView.alpha = animator.animatedFraction
                    // Counts up from 0 to maxOpens, not totalOpens, truncating each frame. With
                    // maxOpens 120 at fraction 0.5 it shows 60. Alpha uses the same fraction, so
                    // the number fades in while counting.
                    textView.text = (maxOpens * animator.animatedFraction)
                            .toInt().toString()
                }
            }
            animator.start()
        }
        builder.setNegativeButton(
                R.string.dialog_usage_button_top_apps
        ) { sheet, view ->
            sheet.mainActivity.dialogManager.show(ChoiceSheet(sheet.mainActivity) {
                setDismissable(false)
                setTitle(sheet.context.getString(
                        R.string.dialog_top_apps_title, totalOpens
                ))
                topApps.forEachIndexed { index, app ->
                    val appInfo = app.itemInfo
                    val openCount = app.openCount
                    // Ranks start at 1 and follow topApps order; nothing here sorts the list.
                    addItem(appInfo,
                            title = sheet.context.getString(
                                    R.string.dialog_top_apps_item_title,
                                    (index + 1).toString(),
                                    appInfo.title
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
