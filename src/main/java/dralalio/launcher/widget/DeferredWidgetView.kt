/*
 * Shows a placeholder widget cell with a rounded deferred-state background.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

@SuppressLint("ViewConstructor")
class DeferredWidgetView(launcher: LauncherRoot) : ItemView(launcher) {

    init {
        // Turns drawing back on so this view's own draw pass runs.
        setWillNotDraw(false)

        setBackgroundResource(R.drawable.box_rounded_widget_deferred)
    }

    // placeholder view: remote updates are ignored
    override fun updateAppWidget(views: RemoteViews?) {
    }
}
