/*
 * Lists widget providers: with no filter it falls back to WidgetManager, otherwise it asks
 * AppWidgetManager only for the filter's package and user.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import common.PackageUserFilter
import dralalio.launcher.core.LauncherRoot

internal class WidgetProviderList(launcher: LauncherRoot) :
    WidgetManager(launcher) {

    override fun getInstalledProviders(filter: PackageUserFilter?): List<AppWidgetProviderInfo> {
        return if (filter == null)
            super.getInstalledProviders(null)
        else {
            getAppWidgetManager().getInstalledProvidersForPackage(filter.packageName, filter.user)
        }
    }
}
