/*
 * Turns an AppWidgetProviderInfo into a stored launcher widget. buildRecord gathers the provider
 * component, a profile-aware label, the profile serial, an initial height in dp and a formatted
 * description. It puts them in a WidgetRecord at full size, cell 0,0, with placeholder id 0.
 * createWidget stores the record, looks up the allocated id by the record's creation timestamp,
 * writes that id back and wraps the record in a LauncherWidgetItem.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import common.FloatRounder
import app.purchase.LabelFormatter
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.EntityException

internal object WidgetFactory {

    private fun buildRecord(
        ga: LauncherContext,
        labelFormatter: LabelFormatter,
        providerInfo: AppWidgetProviderInfo,
        screenId: Int): WidgetRecord {

        val context= ga.context
        // A provider with no component name cannot be recorded, so creation stops with
        // EntityException.
        val componentName= providerInfo.provider ?:
            throw EntityException("provider null")

        val rawLabel= providerInfo.loadLabel(context.packageManager)
        val labelUser= ga.userProfiles.labelFor(rawLabel, providerInfo.profile)
        val packageName= componentName.packageName
        val className= componentName.className
        val serial= ga.userProfiles.serialFor(providerInfo.profile)
        // The provider's minimum height becomes the initial widget height, converted to dp, then rounded
        // to a whole number.
        val cellHeight= FloatRounder.round(ga.layoutMetrics.computeInitialWidgetHeight(providerInfo.minHeight) / ga.layoutMetrics.density)
        val description= labelFormatter.format(labelUser)

        return WidgetRecord(
            widgetId= 0,
            packageName= packageName,
            className = className,
            profileId= serial,
            timestamp= System.currentTimeMillis(),
            screenId= screenId,
            label= labelUser.toString(),
            description= description,
            sizePercent= 100,
            cellHeight= cellHeight,
            cellX= 0,
            cellY= 0
        )
    }

    fun createWidget(
        ga: LauncherContext,
        labelFormatter: LabelFormatter,
        providerInfo: AppWidgetProviderInfo,
        screenId: Int): LauncherWidgetItem {

        val entry= buildRecord(ga, labelFormatter, providerInfo, screenId)
        val screenController= ga.database.entryRegistry()

        // The registry allocates the id only when the record is stored, so this must run before
        // the lookup.
        screenController.addEntry(entry)

        // look up the widget id by the record's timestamp
        val widgetId= screenController.findIndexById(entry.timestamp) ?:
            throw EntityException("no id allocated")
        // Until this point the record still carries the placeholder id 0.
        entry.widgetId= widgetId

        return LauncherWidgetItem(ga, entry)
    }
}
