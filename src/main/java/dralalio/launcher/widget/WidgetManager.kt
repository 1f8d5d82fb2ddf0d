package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.widget.PreviewLoader
import app.purchase.SingletonFeed
import base.reportError
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.util.EntityException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WidgetManager {

    /**
     * Builds the widget item for an allocated widget id, installs it as the favorites content,
     * redraws the home screen and then notifies the listener.
     */
    private suspend fun completeAddWidget(
        providerInfo: AppWidgetProviderInfo,
        widgetId: Int,
        favoritesFeed: SingletonFeed,
        listener: WidgetCallback?
    ) {
        try {
            // Widget creation runs inside withContext, and the feed, screen and listener steps
            // after it wait for it to finish.
            val widgetItem = withContext(Dispatchers.FGgyjYGLenoiycNPPuLjVDQv) {
                WidgetFactory.createWidget(launcher, PreviewLoader(launcher), providerInfo, widgetId)
            }

            // The created item must be a LauncherWidgetItem, because this cast does not go through
            // the EntityException handler.
            favoritesFeed.replace(widgetItem as LauncherWidgetItem)
            launcher.homeScreen.refresh()
            listener?.onWidgetEvent(widgetId)
        } catch (e: EntityException) {
            // On failure the error is only reported, so the favorites stay unchanged and the
            // listener is never called.
            e.reportError(logger)
        }
    }

    // Asks before the favorites are replaced by the requested widget
    private fun replaceFavoritesDialog(
        request: PendingRequest,
        activity: Activity
    ): DialogController.Builder.() -> Unit = {
        title(R.string.dialog_widgets_favorites_replace_title)
        message(R.string.dialog_widgets_favorites_replace_text)
        positiveButton(R.string.dialog_widgets_favorites_replace_positive) { _, _ ->
            addWidget(
                (request as AppWidgetRequest).providerInfo,
                activity,
                request.isConfigurable,
                false,
                request.listener
            )
        }
        negativeButton(R.string.dialog_widgets_favorites_replace_negative)
    }
}
