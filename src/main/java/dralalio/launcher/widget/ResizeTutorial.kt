package dralalio.launcher.widget

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

/**
 * Shows how a home widget is resized (the "resize" entry of the widget's options).
 */
internal object ResizeTutorial {

    fun showTutorial(ga: LauncherContext) {
        ga.dialogManager.showSheet {
            setTitleRes(R.string.app_options_widget_resize)

            with(WidgetDialogs) { addTutorialContent(R.drawable.widget_resize_tutorial) }

            setPositiveButton(android.R.string.ok) { _, _ -> }
        }
    }
}
