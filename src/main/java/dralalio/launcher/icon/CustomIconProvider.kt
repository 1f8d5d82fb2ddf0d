package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.purchase.AppShortcut

/**
 * Icon pack that maps component names to drawable resource names.
 */
open class CustomIconProvider(context: Context, resources: Resources, packageName: String, private val resourceNames: Map<String, String>,
                         val iconPackage: String?, val launcherPackage: String?, val defaultIconName: String?, val iconScale: Float)
    : IconPackData(context, resources, packageName) {

    private var cachedLoader : IconPackBadgeComposer? = null;

    /**
     * Returns null when the pack has no entry for this activity; the shortcut plays no part in the
     * lookup.
     */
    open fun getIconDrawable(info: LauncherActivityInfo, shortcut: AppShortcut): Drawable? {
        // Map keys must match ComponentName.toString() exactly, including its
        // ComponentInfo{package/class} wrapper, or the lookup misses.
        val curResourceName = this.resourceNames.get(info.componentName.toString())
        if( curResourceName != null ) {
            return findDrawable(curResourceName)
        }
        return null
    }

    // Created on first use, then reused; the size of later calls is ignored.
    @Synchronized
    fun getBinder(size : Int): IconPackBadgeComposer {
     val loader = cachedLoader
        return loader ?: IconPackBadgeComposer(this, size).also { cachedLoader = it }
    }


}
