package dralalio.launcher.widget

import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import app.purchase.ActionType
import app.purchase.AsyncUpdateScreen
import app.purchase.FixedHeightRow
import app.purchase.LabelFormatter
import app.purchase.SearchState
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollbarModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The widget list (the home widget setting opens it): one row ([WidgetSection]) per app that has
 * widget providers, sorted by the app's label; a row adds the app's widget, or opens the app's
 * widget list ([SecondaryWidgetPreviewScreen]) when it has several.
 */
internal class WidgetPreviewScreen(root: LauncherRoot) :
    AsyncUpdateScreen(root, ActionType.WIDGET_PREVIEW), CallbackOwner {

    override val title: SearchState
        get() = SearchState(context.getText(launcher.widgets2.getPendingTitleRes()))

    override val packageManager: PackageManager = root.context.packageManager
    override val resourceHelper = LabelFormatter(root)
    override val minPreviewHeight = root.context.resources.getDimensionPixelSize(R.dimen.widget_preview_min_height)
    override val maxPreviewHeight = root.context.resources.getDimensionPixelSize(R.dimen.widget_preview_max_height)

    override suspend fun updateHsiListAndScrollbarAsync() {
        val model = withContext(Dispatchers.IO) {
            val iconSpec = launcher.iconManager.iconRenderer()
            val sections = ArrayList<WidgetSection>()
            // The providers of all profiles, grouped by app and user.
            for ((app, infos) in launcher.widgets2.getAllProviders().groupBy { it.provider.packageName to it.profile }) {
                val appInfo = try {
                    context.getSystemService(LauncherApps::class.java).getApplicationInfo(app.first, 0, app.second)
                } catch (e: PackageManager.NameNotFoundException) {
                    // Skip providers of apps that are no longer installed
                    continue
                }
                sections.add(WidgetSection(launcher, this@WidgetPreviewScreen, appInfo, infos, iconSpec))
            }
            val scrollbarModel = ScrollbarModel(launcher, 30)
            scrollbarModel.addItem(FixedHeightRow(launcher, launcher.layoutMetrics.getTopPadding()))
            for (section in sections.sortedBy { it.widgetKey }) scrollbarModel.addItem(section)
            scrollbarModel
        }
        setItems(model.items)
        scrollTargets = model.sectionEntries
    }
}
