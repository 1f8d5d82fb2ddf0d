package dralalio.launcher.sesame

import android.content.Intent
import android.os.Bundle
import android.view.View

import app.purchase.ShortcutItem
import app.purchase.StatefulItem

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.LauncherUtil

/**
 * An item that starts a fixed Intent, registered as item type 10.
 */
class IntentItem(
    root: LauncherRoot,
    private val intent: Intent
) : ShortcutItem(root, 10) {

    private var scrollbarConfig = ScrollSection.noSection

    override fun open(root: LauncherRoot, view: View, item: StatefulItem, bundle: Bundle?) {
        LauncherUtil.startActivitySafely(root.context(), intent)
    }

    /**
     * Starts with no scrollbar section. Only this class or subclasses can change it.
     */
    override var scrollSection: ScrollSection
        get() = scrollbarConfig
        protected set(scrollConfig) {
            this.scrollbarConfig = scrollConfig
        }
}
