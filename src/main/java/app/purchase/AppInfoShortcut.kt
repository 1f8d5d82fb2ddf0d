/*
 * Wraps a stored app setting as a launcher item that can be opened, uninstalled, shown with its
 * cached icon and, from API 28, linked to the system usage settings. The constructor reads from
 * the user filter whether direct launching is allowed. It then calls bindInfo, which copies flags
 * and the update value and passes rank, sort key, icon and section to the base bind. The launch
 * and usage intents are each built once, on first use, and then reused. Flag bits stored by
 * bindInfo decide interactivity, dragging, selection and icon enablement, and failed starts are
 * caught and shown as messages.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.scrollbar.AlphabetScrollItem
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewUtils

class AppInfoShortcut(
  launcher: LauncherContext,
  setting: AppSetting,
) : AppInfo(launcher, NotificationKey(launcher, setting), ItemInfoId(setting.type, 0)) {

  val appInfo: ComponentKey = ComponentKey(model, setting.className)
  var lastUpdated: Long = 0
    private set
  /** The item's page slot, its id (AppSetting.span). */
  val span: Int = setting.span
  private var flags: Int = 0
  var isSystemApp: Boolean = false
    private set
  /**
   * Set once in init; open uses it to choose between the cached launch intent and the app loader.
   */
  private val canUseShortcut: Boolean

  /**
   * Built on first open and kept, so each open overwrites its sourceBounds with the current view
   * bounds.
   */
  private val launchIntent: Intent by LauncherUtil.lazyNone {
    createLaunchIntent()
  }
  private val usageSettingsIntent: Intent? by LauncherUtil.lazyNone {
    // The usage settings action exists only from API 28, so older devices get null and
    // launchUsageSettings shows an unknown error.
    if (!SdkVersionFlags.isAtLeastApi28) return@lazyNone null

    val intent = Intent(Settings.ACTION_APP_USAGE_SETTINGS)
        .putExtra(Intent.EXTRA_PACKAGE_NAME, appInfo.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only offered when some resolved handler reports non-zero application flags
    val hasHandler = context.packageManager.queryIntentActivities(intent, 0).any {
      (it?.activityInfo?.applicationInfo?.flags ?: 0) != 0
    }
    if (hasHandler) intent else null
  }

  init {
    // Must be assigned in init because the val has no initializer; it is read only later, by open.
    canUseShortcut = launcher.getUserFilter().isEnabled(appInfo.user)
    bindInfo(setting)
  }

  override fun isPersistable(): Boolean {
    return true
  }

  fun bindInfo(setting: AppSetting) {
    // bindInfo may run again with a fresh setting, but appInfo is fixed at construction, so a
    // setting for another component throws IllegalArgumentException.
    require(appInfo.packageName == setting.packageName
        && appInfo.className == setting.className) {
      "Component name doesn't match: ${appInfo.component} vs ${ComponentName(
          setting.packageName,
          setting.className
      )}"
    }
    // Bit 8 marks a system app and blocks dragging; for example flags 0x48 give a system app that
    // is also selectable.
    isSystemApp = (setting.flags and 8) != 0
    flags = setting.flags
    lastUpdated = setting.lastUpdated
    bind(
        setting.type,
        setting.rank,
        setting.sortKey,
        null,
        setting.iconBitmap,
        AlphabetScrollItem(sectionOf(setting.sortKey)),
        setting.count,
        setting.priority
    )
  }

  override fun isInteractive(): Boolean {
    // Interactive only when neither 0x100 nor 0x200 is set; flags 0x100 make a failed open use
    // openFallback when a view is given.
    return (flags and 0x300) == 0
  }

  override fun isDraggable(): Boolean {
    return !isSystemApp
  }

  fun isIconEnabled(): Boolean {
    // 0x580 covers bits 0x400, 0x100 and 0x80, so any of them disables the icon; flags 0x40 keep
    // it enabled.
    return (flags and 0x580) == 0
  }

  override fun open(
    launcher: LauncherRoot,
    v: View?,
    item: StatefulItem?,
    anim: Bundle?
  ) {
    try {
      if (canUseShortcut) {
        launchIntent.sourceBounds = v?.getScreenBounds()
        ActivityStarter.startActivity(context, launchIntent, anim)
      } else {
        launcher.appLoader.startMainActivity(appInfo, v?.getScreenBounds(), anim)
      }
      // Runs only if the start call above did not throw.
      openDefault(launcher, item)
    } catch (e: Exception) {
      // Any exception lands here; non-interactive items with a view get the fallback, all others
      // an error message.
      if (!isInteractive() && v != null) {
        ItemHolder.openFallback(launcher, v, this)
      } else {
        ErrorLogger.showAppNotAvailable(context)
      }
    }
  }

  override fun onBoundsChanged(
    launcher: LauncherRoot,
    bounds: Rect,
    readyToGo: Bundle?
  ) {
    launcher.appLoader.startAppDetails(appInfo, bounds, readyToGo)
  }

  override fun onRemove(launcher: LauncherRoot) {
    // setData below replaces this URI with one that also carries the class name as fragment; the
    // URI is reused for the second attempt.
    val packageUri = Uri.parse("package:${appInfo.packageName}")
    try {
      context.startActivity(Intent(Intent.ACTION_DELETE, packageUri)
          .setData(Uri.fromParts("package", appInfo.packageName, appInfo.className))
          .putExtra(Intent.EXTRA_USER, appInfo.user)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
      // Fallback when no activity handles ACTION_DELETE; this intent has no user extra.
      try {
        context.startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } catch (e: ActivityNotFoundException) {
        ErrorLogger.showAppNotAvailable(context)
        AppUtils.logError(e)
      }
    }
  }

  override fun isShortcut(): Boolean {
    return isInteractive()
  }

  /**
   * The app's category bits (the categories column: messaging, music, web, camera, call, ...).
   */
  fun categoryFlags(): Long {
    return lastUpdated
  }

  fun hasUsageSettingsIntent(): Boolean {
    return usageSettingsIntent != null
  }

  override fun isSelectable(): Boolean {
    // Selectable only when bit 0x40 is set, the reverse of the other flag checks.
    return (flags and 0x40) == 0x40
  }

  override fun getIcon(): Drawable? {
    return try {
      // Icon bytes are looked up by the item id; a missing blob, a failed decode or any exception
      // gives null.
      app.database.getAppCache().getBlob(id.id)?.let { bytes ->
        AdaptiveIconManager.create(bytes)?.apply {
          setEnabled(isIconEnabled())
        }
      }
    } catch (e: Exception) {
      null
    }
  }

  fun hasSameKeyPlaceholder(): Boolean {
    return true
  }

  fun launchUsageSettings(anchor: View) {
    val intent = usageSettingsIntent
    if (intent != null) {
      val activity = context
      // New-task flags are added on every call, and the bounds are refreshed from the current
      // anchor.
      AppUtils.withNewTaskFlags(intent)
      intent.sourceBounds = anchor.getScreenBounds()
      // Falls back to default options when none can be made from the anchor.
      val options = ViewUtils.makeOptions(anchor) ?: ViewUtils.defaultOptions(activity)
      try {
        activity.startActivity(intent, options)
      } catch (e: ActivityNotFoundException) {
        ErrorLogger.showAppNotAvailable(activity)
      } catch (e: Exception) {
        AppUtils.reportError(e, activity)
      }
    } else {
      ErrorLogger.showUnknownError(context)
    }
  }

  private fun createLaunchIntent(): Intent {
    // NEW_TASK with RESET_TASK_IF_NEEDED brings an existing task of the app to the front rather
    // than stacking on the launcher.
    return Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(appInfo.component)
        .setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        )
  }
}

/**
 * The section of an app's normalized label: its first letter, or, for a label that begins with a
 * letter of another script than Latin, the Latin letter ICU transliterates it to (ПОЧТА under P;
 * "#" where the device's languages give that script no rule).
 */
private fun sectionOf(label: String): String {
  // Empty labels come back unchanged, as do labels starting with a non-letter or a Latin letter;
  // "7-Zip" returns "7-Zip" whole, not a single letter.
  if (label.isEmpty()) return label
  val first = label.codePointAt(0)
  return if (!Character.isLetter(first) || Character.UnicodeScript.of(first) == Character.UnicodeScript.LATIN) label
  else IcuTransliteratorFactory().transliterate(label)
}
