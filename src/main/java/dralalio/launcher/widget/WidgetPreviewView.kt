/*
 * An item view with a rounded box background that discards every RemoteViews update passed to it.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

@SuppressLint("ViewConstructor")
internal class WidgetPreviewView(launcher: LauncherRoot) : ItemView(launcher) {

    override fun updateAppWidget(views: RemoteViews?) {
        // intentionally empty
    }

    init {
        // Clears the will-not-draw flag so the view's own drawing runs.
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_background_rounded)
    }
}
