package dralalio.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import dralalio.launcher.core.LauncherRoot

/**
 * The launcher's AppWidgetHost: creates the home widget views (ItemView) and listens for widget
 * updates while home is visible or while a widget request is still pending.
 */
class PreviewScreenHost(private val launcher: LauncherRoot) : AppWidgetHost(launcher.context, HOST_ID) {

    /**
     * A widget step (bind, configure) that must keep the host listening while home is hidden.
     */
    interface PendingRequest

    private val pendingRequests = HashSet<PendingRequest>()
    private var visible = false

    fun setHostListening(listening: Boolean) {
        visible = listening
        if (listening) {
            startListening()
        } else if (pendingRequests.isEmpty()) {
            stopListening()
        }
    }

    fun setPendingRequest(request: PendingRequest) {
        pendingRequests.add(request)
        startListening()
    }

    fun clearPendingRequest(request: PendingRequest) {
        pendingRequests.remove(request)
        if (pendingRequests.isEmpty() && !visible) {
            stopListening()
        }
    }

    public override fun clearViews() {
        super.clearViews()
    }

    fun createItemView(context: Context, appWidgetId: Int, info: AppWidgetProviderInfo): ItemView? {
        return createView(context, appWidgetId, info) as? ItemView
    }

    override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView {
        return ItemView(launcher)
    }

    private companion object {
        const val HOST_ID = 1024
    }
}
