/*
 * Shows a list screen of widget previews built from a fixed list of AppWidgetProviderInfo entries.
 * The list is built on the Default dispatcher: first a fixed-height spacer row, then one preview
 * row for each provider, in list order. After withContext returns, the rows go to setItems and the
 * factory's section entries go to scrollTargets. The minimum and maximum preview heights are read
 * once from resources, at construction.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import app.purchase.ActionType
import app.purchase.AsyncUpdateScreen
import app.purchase.FixedHeightRow
import app.purchase.SearchState
import dralalio.launcher.R
import app.purchase.LauncherLayoutMetrics
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollbarModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SecondaryWidgetPreviewScreen(
    root: LauncherRoot,
    list: List<AppWidgetProviderInfo>
) : AsyncUpdateScreen(root, ActionType.WIDGET_PREVIEW_SECONDARY) {
    override val title: SearchState
        get() {
            // The title is worked out again on each read, from the resource id that widgets2
            // reports at that moment.
            return SearchState(context.getText(launcher.widgets2.getPendingTitleRes()))
        }

    private val widgetInfoList: List<AppWidgetProviderInfo>
    val minPreviewHeight: Int
    val maxPreviewHeight: Int

    init {
        this.widgetInfoList = list
        this.minPreviewHeight = root.getContext().getResources().getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height)
        this.maxPreviewHeight = root.getContext().getResources().getDimensionPixelSize(R.dimen.widget_preview_secondary_max_height)
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val sectionFactory: ScrollbarModel = withContext(Dispatchers.Default) {
            val factory = ScrollbarModel(launcher, 30)
            // The spacer is as tall as the layout's top padding, so the first preview starts below
            // it.
            factory.addItem(FixedHeightRow(launcher, launcher.itemSizeRef().topRowHeight()))
            // With an empty provider list, only the spacer row is added.
            for (info in widgetInfoList) {
                factory.addItem(WidgetSecondaryPreviewHsi(launcher, this@SecondaryWidgetPreviewScreen, info))
            }
            return@withContext factory
        }
        setItems(sectionFactory.items)
        // The items and the scroll targets come from the same factory, so both describe the same
        // set of rows.
        scrollTargets = sectionFactory.sectionEntries
    }
}

/*
 * The fixed first row of a list screen is as tall as the list's top padding (as on the other list
 * screens).
 */
private fun LauncherRoot.itemSizeRef(): LauncherLayoutMetrics = layoutMetrics

private fun LauncherLayoutMetrics.topRowHeight(): Int = getTopPadding()
