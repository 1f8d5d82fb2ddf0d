/*
 * Wraps an installed activity as a launcher list item whose label and badged icon come from one of
 * two sources. The abstract base hands ItemInfo a notification key built from the component's
 * package and user and an id pairing cacheId with 5, then binds the label while it is being
 * constructed. LauncherEntry reads label and icon from a LauncherActivityInfo, while ActivityEntry
 * loads them from an ActivityInfo through a PackageManager. Both subclasses pass their icon
 * through decorateIcon, and calling open on any entry throws.
 */
package dralalio.launcher.shortcut

import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.ComponentKey
import app.purchase.ItemInfo
import app.purchase.ItemInfoId
import app.purchase.NotificationKey
import app.purchase.StatefulItem
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.IconRenderer
import dralalio.launcher.scrollbar.ScrollSection

abstract class AppEntry(
    context: LauncherContext,
    componentKey: ComponentKey,
    sequence: CharSequence,
    cacheId: Int,
    private val iconHelper: IconRenderer
) : ItemInfo(
    context,
    NotificationKey(componentKey.packageName(), componentKey.user()),
    ItemInfoId(cacheId, 5)
) {
    private val key: ComponentKey
    fun getComponentKey(): ComponentKey {
        return key
    }

    /**
     * The label comes in as a constructor argument because this block runs before subclass fields
     * such as launcherInfo are assigned, so setLabel must not depend on them.
     */
    init {
        key = componentKey
        setLabel(cacheId, sequence)
    }

    /**
     * A non-String label such as a styled CharSequence is flattened with toString, so any styling
     * is lost; every other bind argument is the same fixed value on each call.
     */
    fun setLabel(cacheId: Int, sequence: CharSequence) {
        bind(
            cacheId,
            if (sequence is String) sequence else sequence.toString(),
            "#",
            null,
            0,
            ScrollSection.noSection,
            0,
            0
        )
    }

    /**
     * Badging uses the user held by the item's model, so the same drawable can come back badged
     * differently for a work profile.
     */
    protected fun decorateIcon(drawable: Drawable? ): Drawable? {
        return iconHelper.createBadgedDrawable(drawable, model.user)
    }

    override fun open(root: LauncherRoot, view: View?, item: StatefulItem?, bundle: Bundle?) {
        throw UnsupportedOperationException()
    }

    class LauncherEntry(
        context: LauncherContext,
        private val launcherInfo: LauncherActivityInfo,
        cacheId: Int,
        iconRenderer: IconRenderer
    ) :
        AppEntry(
            context,
            ComponentKey(launcherInfo),
            launcherInfo.getLabel(),
            cacheId,
            iconRenderer
        ) {
        /**
         * The icon is loaded again on every call at the density the app's icon manager reports,
         * with no caching here.
         */
        override fun getIcon(): Drawable? {
                val iconManager = app.iconManager
                return decorateIcon(launcherInfo.getIcon(iconManager.iconDensity()))
            }

        fun getLauncherInfo(): LauncherActivityInfo {
            return launcherInfo
        }
    }

    /**
     * The component key always uses the current user profile, whatever profile the ActivityInfo
     * came from.
     */
    class ActivityEntry(
        context: LauncherContext,
        private val activityInfo: ActivityInfo,
        private val packageManager: PackageManager,
        cacheId: Int,
        iconRenderer: IconRenderer
    ) : AppEntry(
        context, ComponentKey(
            activityInfo.packageName,
            activityInfo.name,
            context.userProfiles.currentUser()
        ),
        activityInfo.loadLabel(packageManager),
        cacheId,
        iconRenderer
    ) {
        /**
         * Each call loads the icon again through the PackageManager before badging it.
         */
        override fun getIcon(): Drawable? = decorateIcon(activityInfo.loadIcon(packageManager))
    }
}
