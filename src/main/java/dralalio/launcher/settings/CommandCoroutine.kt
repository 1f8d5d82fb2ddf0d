package dralalio.launcher.settings

import dralalio.launcher.widget.LauncherWidgetItem
import kotlinx.coroutines.CoroutineScope

// Coroutine body that resizes the widget.
internal fun commandCoroutine(item: LauncherWidgetItem): suspend CoroutineScope.() -> Unit = {
    item.resizeWidget()
}
