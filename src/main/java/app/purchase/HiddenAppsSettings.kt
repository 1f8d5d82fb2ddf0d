/*
 * Builds a settings screen where the user picks apps to hide. The constructor hands the base class
 * the blacklist feed's apps, sorted by title in the user's language, and updateItems writes a
 * changed selection back to that feed. sortItems keeps only shortcuts that pass a bit-mask, span
 * or system-app test and whose package is not the default app for a common task, then sorts them
 * by title. A titled header is added as an extra item, and the toolbar shows a plural count of the
 * selection. The private extensions at the end map the names used here onto the launcher's feed
 * and calendar members.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import java.text.Collator

class HiddenAppsSettings(launcher: LauncherRoot) :
    SelectItemsBase(
        launcher,
        ActionType.BLACKLIST_ADD,
        launcher.screen.appDao.all.sortedWith(Comparator { a, b -> Comparators.compare(a.titleText, b.titleText) }),
        false
    ) {
    override fun getSelectedOnly() = true

    private val packageManager: PackageManager = context.packageManager

    // Gives the package of the activity the system would choose for the intent, or null when
    // nothing matches; a null entry in the default list matches no app's package.
    private fun resolvePackageName(intent: Intent): String? {
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
    }

    override fun updateItems(items: List<AppInfo>) {
        // The feed replacement sits between beginUpdate and endUpdate, so keep the two calls
        // paired.
        beginUpdate()
        launcherContext.screen.appDao.updateList(items)
        endUpdate()
    }

    private val sections = arrayOf<StatefulItem>(
        TitledTextItem(
            launcher = launcher,
            titleRes = R.string.hide_apps_title,
            messageRes = R.string.hide_apps_description
        )
    )

    override fun getExtraItems() = sections

    override fun getSelectionSummary(): SearchState =
        selectedItems.let {
            // getQuantityString picks the plural form from the selected count, then fills the
            // format with that count and scrollPosition; three selected items pass 3, 3,
            // scrollPosition.
            SearchState(
                launcherContext.activity.resources.getQuantityString(R.plurals.blacklist_toolbar, it.size, it.size, scrollPosition),
                maxLines = 1
            )
        }

    override fun sortItems(items: List<AppInfo>): List<AppInfo> {
        val apps = items.filterIsInstance<AppInfoShortcut>()

        val comparator = Comparator<AppInfoShortcut> { a, b -> Comparators.compare(a.titleText, b.titleText) }
        val widgetsEnabled = launcherContext.widgets.isEnabled
        val appFilter: (AppInfoShortcut) -> Boolean = { app -> app.lastUpdated and 0x870000L == 0x870000L }

        // Packages of the default apps for common tasks (browser, camera, SMS, dialer, contacts, gallery, store)
        val defaultPackages = listOf(
            resolvePackageName(Intent("android.intent.action.VIEW", Uri.parse("http://"))),
            resolvePackageName(Intent("android.media.action.STILL_IMAGE_CAMERA")),
            Telephony.Sms.getDefaultSmsPackage(context),
            resolvePackageName(Intent("android.intent.action.DIAL", Uri.parse("tel:+123456"))),
            resolvePackageName(Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI)),
            resolvePackageName(Intent("android.intent.action.VIEW").setType("image/*")),
            resolvePackageName(launcherContext.intentFactory.createIntent()),
            resolvePackageName(Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.launcher")))
        )
        // The 384 threshold is used only when widgets are enabled; otherwise the span test is
        // never reached.
        val minSpan = if (widgetsEnabled) 384 else Int.MIN_VALUE

        // True for apps to drop: those without all of appFilter's mask bits that either have a
        // span of at least 384 (widgets on) or are not system apps (widgets off).
        fun filter(app: AppInfoShortcut) =
            !appFilter(app) &&
                    if (widgetsEnabled) app.span >= minSpan else !app.isSystemApp

        // With widgets off, a system app lacking the mask bits is kept unless it is a default app,
        // while a non-system app lacking them is dropped.
        val unsorted = apps.filter { app ->
            return@filter !(filter(app) || defaultPackages.contains(app.packageName))
        }
        return unsorted.sortedWith(comparator)
    }

    companion object
}

/** Orders app titles alphabetically in the user's language. */
private object Comparators {
    /**
     * getInstance reads the default locale when the object is first used, so a later locale change
     * does not alter the ordering.
     */
    private val collator = Collator.getInstance()

    fun compare(a: String, b: String): Int = collator.compare(a, b)
}

private val AppInfo.titleText: String
    get() = getTitleText()

private val AppInfoShortcut.packageName: String
    get() = appInfo.packageName

/** The context the selection's texts come from. */
private val LauncherRoot.activity: Context
    get() = context

/** The hidden apps are the launcher's blacklist feed. */
private val LauncherRoot.screen: FeedManager
    get() = actionMenu
private val FeedManager.appDao: FeedData
    get() = blacklist
private val FeedData.all: List<AppInfo>
    get() = items
private fun FeedData.updateList(items: List<AppInfo>) = replaceItems(items)

/** The default calendar app is one of the common tasks' apps. */
private val LauncherRoot.intentFactory: CalendarManager
    get() = taskRunner
private fun CalendarManager.createIntent(): Intent = createOpenCalendarIntent()
