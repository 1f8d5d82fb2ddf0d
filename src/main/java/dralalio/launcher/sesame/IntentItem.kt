/*
 * Wraps a plain Intent as a launcher shortcut entry. Opening it starts the intent through
 * LauncherUtil.startActivitySafely. Its scrollbar sort key is a mutable field that callers may
 * reassign after construction.
 */
package dralalio.launcher.sesame

import android.content.Intent
import android.os.Bundle
import android.view.View

import app.purchase.ShortcutItem
import app.purchase.StatefulItem

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.LauncherUtil

class IntentItem(
    root: LauncherRoot,
    private val intent: Intent
) : ShortcutItem(root, 10) {

    private var scrollbarConfig: ScrollSection = ScrollSection.noSection

    override fun open(root: LauncherRoot, view: View?, item: StatefulItem?, bundle: Bundle?) {
        // The same intent object is started on every open.
        LauncherUtil.startActivitySafely(root.context, intent)
    }

    /**
     * Starts with no scrollbar section.
     */
    override var sortKey: ScrollSection
        get() = scrollbarConfig
        set(scrollConfig) {
            this.scrollbarConfig = scrollConfig
        }
}
