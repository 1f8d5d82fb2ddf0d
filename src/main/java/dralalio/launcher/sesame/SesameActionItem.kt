/*
 * Turns one bridge-library shortcut action into a launcher app entry, bound with the action's
 * label and given an icon chosen by category. Construction rejects the "open" category and derives
 * the item id from the category's hash. Opening a "call" action may only request the phone
 * permission on newer APIs. Otherwise the action's intent gets the launcher category and task
 * flags and is started.
 */
package dralalio.launcher.sesame

import android.Manifest
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import app.purchase.AppInfo
import app.purchase.FeatureFlags
import app.purchase.NotificationKey
import app.purchase.StatefulItem
import app.purchase.ItemInfoId

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags

import kotlinx.coroutines.launch

import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class SesameActionItem(
    launcherContext: LauncherContext,
    val shortcut: SesameShortcut,
    val action: ShortcutAction
) : AppInfo(
    launcherContext,
    NotificationKey(
        shortcut.packageName ?: "ninja.sesame.app.edge",
        launcherContext.userProfiles.getCurrentUser()
    ),
    ItemInfoId(action.category.hashCode(), 4)
) {
    init {
        // Throws IllegalArgumentException for the "open" category, so such an action can never
        // become an item.
        require(action.category != "open")

        // The id is the category string's hashCode, so two actions with the same category get
        // equal ids.
        initItem(action.category.hashCode())
    }

    fun initItem(itemId: Int) {
        bind(
            itemId,
            action.label ?: "",
            "#",
            null,
            0,
            ScrollSection.noSection,
            0, 0
        )
    }

    override fun open(root: LauncherRoot, view: View?, item: StatefulItem?, bundle: Bundle?) {
        if ("call" == action.category) {
            // From API 23 on, CALL_PHONE is a runtime permission and is checked before dialing.
            if (SdkVersionFlags.isAtLeastApi23) {
                if (!root.permissions()
                        .hasPermission(Manifest.permission.CALL_PHONE)) {
                    // When the permission cannot be requested, control falls through and the
                    // intent is still started below.
                    if (root.permissions().canRequestPermissions()) {
                        root.launch {
                            // all we can do is request the permission
                            root.permissions()
                                .requestPermission(
                                    Manifest.permission.CALL_PHONE
                                )
                        }
                        return
                    }
                }
            }
        }

        // addCategory and setFlags change action.intent itself, and setFlags replaces any flags it
        // already held.
        val launchIntend = action.intent
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        LauncherUtil.startActivitySafely(root.context, launchIntend)
    }

    override fun getIcon(): Drawable? = SesameIconFactory.createIntentIcon(
        app,
        action.category,
        shortcut.packageName
    )

    /**
     * Re-read from FeatureFlags on each call rather than stored.
     */
    override fun isShortcut(): Boolean = FeatureFlags.shortcutActionsEnabled()
}
