/*
 * Walks the activity's shortcuts XML with a pull parser and builds one SheetItems per "shortcut"
 * tag. query owns the loop and the state of the shortcut being read, while readShortcut turns one
 * opening tag into an item or null. Intents and categories nested under the tag are gathered until
 * its closing tag, and only then is the item added.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.os.Process
import android.util.Xml
import dralalio.launcher.core.LauncherScreen
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the static shortcuts that an activity declares in its "android.app.shortcuts" meta-data
 * (shortcuts.xml). Used before API 25, where LauncherApps offers no shortcut queries.
 */
internal object ShortcutLookup {

    /**
     * The manifest attributes are looked up under this namespace, matching their android: prefix.
     */
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    fun query(launcher: LauncherScreen, component: ComponentName): List<ShortcutData> {
        val result = ArrayList<ShortcutData>()
        val packageManager = launcher.context.packageManager
        try {
            val activityInfo = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA)
            // An activity without the meta-data yields an empty list; no parser was opened, so
            // nothing needs closing.
            val parser = activityInfo.loadXmlMetaData(packageManager, "android.app.shortcuts") ?: return result
            val resources = packageManager.getResourcesForApplication(activityInfo.applicationInfo)
            val appIcon = activityInfo.loadIcon(packageManager)
            // Every shortcut read here is tagged with the serial of the calling process's user.
            val serial = launcher.userManager.getSerialNumberForUser(Process.myUserHandle())
            try {
                // current is null outside a shortcut tag, or when readShortcut rejected it, so
                // nested intent and category tags are then ignored.
                var current: SheetItems? = null
                val intents = ArrayList<Intent>()
                val categories = HashSet<String>()
                var type = parser.eventType
                while (type != XmlPullParser.END_DOCUMENT) {
                    if (type == XmlPullParser.START_TAG) {
                        when (parser.name) {
                            "shortcut" -> {
                                intents.clear()
                                categories.clear()
                                // Rank is the number of shortcuts kept so far: if the second
                                // shortcut has no intent, the third gets rank 1, not 2.
                                current = readShortcut(parser, resources, component, serial, appIcon, result.size)
                            }
                            "intent" -> if (current != null) {
                                intents.add(Intent.parseIntent(resources, parser, Xml.asAttributeSet(parser)))
                            }
                            "categories" -> if (current != null) {
                                parser.getAttributeValue(ANDROID_NS, "name")?.let { name -> categories.add(name) }
                            }
                        }
                    } else if (type == XmlPullParser.END_TAG && parser.name == "shortcut") {
                        // A shortcut without an intent cannot be started, so it is left out.
                        val shortcut = current
                        if (shortcut != null && intents.isNotEmpty()) {
                            shortcut.intents = intents.toTypedArray()
                            // The set is copied because it is cleared at the next shortcut tag;
                            // toTypedArray already copies the intents.
                            shortcut.categories = HashSet(categories)
                            result.add(shortcut)
                        }
                        // Resetting keeps tags that follow this shortcut from being attached to
                        // it.
                        current = null
                    }
                    type = parser.next()
                }
            } finally {
                // Closes the parser even when a parse error goes on to the outer catch.
                parser.close()
            }
        } catch (e: Exception) {
            // A missing package or a malformed shortcuts.xml gives the shortcuts read so far.
        }
        return result
    }

    private fun readShortcut(
        parser: XmlResourceParser,
        resources: Resources,
        component: ComponentName,
        serial: Long,
        appIcon: android.graphics.drawable.Drawable,
        rank: Int
    ): SheetItems? {
        // A shortcut needs an id and a short label; without either it returns null and the whole
        // shortcut is skipped.
        val id = parser.getAttributeValue(ANDROID_NS, "shortcutId") ?: return null
        val shortLabelRes = parser.getAttributeResourceValue(ANDROID_NS, "shortcutShortLabel", 0)
        if (shortLabelRes == 0) return null
        val longLabelRes = parser.getAttributeResourceValue(ANDROID_NS, "shortcutLongLabel", 0)
        val disabledMessageRes = parser.getAttributeResourceValue(ANDROID_NS, "shortcutDisabledMessage", 0)
        val iconRes = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0)
        val enabled = parser.getAttributeBooleanValue(ANDROID_NS, "enabled", true)
        val shortLabel = resources.getText(shortLabelRes)
        // The long label falls back to the short label, the icon to the activity's icon, and the
        // disabled message to an empty text.
        return SheetItems(
            component.packageName,
            id,
            shortLabel,
            if (longLabelRes != 0) resources.getText(longLabelRes) else shortLabel,
            component,
            serial,
            if (disabledMessageRes != 0) resources.getText(disabledMessageRes) else "",
            if (iconRes != 0) resources.getDrawable(iconRes, null) else appIcon,
            rank,
            enabled
        )
    }
}
