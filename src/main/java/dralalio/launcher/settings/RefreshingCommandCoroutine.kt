package dralalio.launcher.settings

import dralalio.launcher.widget.LauncherWidgetItem
import kotlinx.coroutines.CoroutineScope

// Coroutine body that resizes the widget and then persists its flags.
internal fun refreshingCommand(item: LauncherWidgetItem): suspend CoroutineScope.() -> Unit = {
    item.resizeWidget()
    item.persistFlags()
}
