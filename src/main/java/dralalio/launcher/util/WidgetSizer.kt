package dralalio.launcher.util

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.graphics.Point

/**
 * Sizes a widget the way the home list lays it out: the full width of the screen and the
 * provider's minimum height (both in px).
 */
class WidgetSizer(private val context: Context) {
    fun getPreviewSize(info: AppWidgetProviderInfo): Point =
        Point(context.resources.displayMetrics.widthPixels, info.minHeight)
}
