/*
 * Wraps a stored shortcut record (ShortcutInfo2) as a launcher item. Construction fixes the
 * record's target id, then load copies the type, flag bits, enabled state and newline-separated
 * intent URIs into fields. open acts on the type: it starts the parsed intents, hands the first
 * intent to settings, requests a pin, or opens from the view. getIcon reads the record from the
 * database again on each call and decodes its payload.
 */
package dralalio.launcher.shortcut

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import common.ActivityLauncher
import common.AppInfo
import app.purchase.ErrorLogger
import app.purchase.GrayscaleBitmapDrawable
import app.purchase.ItemInfoId
import common.PackageUserFilter
import common.QuixotePermissionManager
import app.purchase.StatefulItem
import app.purchase.getScreenBounds

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.scrollbar.AlphabetScrollItem
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtils

import java.net.URISyntaxException

import kotlinx.coroutines.launch

class ShortcutInfo3(ga: LauncherContext, ln: ShortcutInfo2) :
    AppInfo(ga, PackageUserFilter(ga, ln.label, ln.timestamp), ItemInfoId(ln.shortcutId, 2)) {
  var flags = 0
    private set
  var shortcutType = 0
    private set
  val shortcutId: String
  private var enabled = true
  private var intents: Array<Intent> = arrayOf()

  init {
    // This must be set before load runs, because load's require compares it with the record it is
    // given.
    shortcutId = ln.targetUri
    load(ln)
  }

  /**
   * BEWARE SIDE EFFECTS
   */
  private fun requestPermissionIfRequired(ga: LauncherContext, intent: Intent): Boolean {
    // This only applies on API 23 and 24, and only to intents with no component. It returns true
    // only when a request was launched, so the caller then shows no error.
    if (!SdkVersionFlags.isAtLeastApi25 && SdkVersionFlags.isAtLeastApi23 && intent.component == null) {
      if (intent.action == Intent.ACTION_CALL) {
        val qe: QuixotePermissionManager = ga.permissionManager
        if (qe.hasPermission(Manifest.permission.CALL_PHONE)) {
          return false
        }
        // check if phone features even exist
        if (!qe.hasTelephonyFeature()) {
          return false
        }

        // The request runs in a coroutine, so this returns true before the user answers.
        ga.launch {
          qe.requestPermission(Manifest.permission.CALL_PHONE)
        }

        return true
      }
    }
    return false
  }

  override fun isPersistable(): Boolean = true

  override fun isDraggable(): Boolean = true

  val isFolder: Boolean
    get() = shortcutType == 3

  override fun isMovable(): Boolean = isInteractive()

  /**
   * Bit 0x40 marks the item selectable. For example, flags 0x42 make it both selectable and
   * pinned.
   */
  override fun isSelectable(): Boolean = flags and 0x40 == 0x40

  override fun isShortcut(): Boolean = true

  val isPinned: Boolean
    get() = flags and 2 == 2

  override fun getIcon(): Drawable? {
      var icon: GrayscaleBitmapDrawable? = null
      var ln: ShortcutInfo2? = null
      try {
        // Any exception from the lookup is swallowed. A missing record or a null payload gives a
        // null icon.
        ln = app.database.shortcutDao().getShortcutByRank(id.id)
      } catch (e: Exception) {
      }
      if (ln != null) {
        val payload = ln.payload
        if (payload != null) {
          icon = AdaptiveIconManager.decodeIcon(payload)
        }
      }
      return icon
    }

  fun load(ln: ShortcutInfo2) {
    require(shortcutId == ln.targetUri) { "Shortcut id doesn't match" }
    // The type and flags are replaced on every load.
    shortcutType = ln.priority
    flags = ln.iconRes

    super.bind(ln.shortcutId, ln.intentAction, ln.category, null, 0, AlphabetScrollItem(ln.category), ln.badgeCount, 0)
    // Bit 8 disables the shortcut. For example, iconRes 10 (8|2) means disabled and pinned.
    enabled = !(ln.iconRes and 8 == 8)
    // When shortLabel is empty, intents keeps its earlier value, which is empty on the first load.
    if (ln.shortLabel.isNotEmpty()) {
      val list = ArrayList<Intent>()
      val shortLabels = ln.shortLabel.split("\n")
      for ((i, shortLabel) in shortLabels.withIndex()) {
        try {
          val intent = Intent.parseUri(shortLabel, 0)
          if (i == 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          list.add(intent)
        } catch (e: URISyntaxException) {
        }
      }

      intents = list.toTypedArray()
    }
  }

  override fun open(root: LauncherRoot, view: View?, item: StatefulItem?, sourceBounds: Bundle?) {
    // A disabled shortcut only shows the error message and never launches.
    if (!enabled) {
      root.settings.showShortcutErrorMessage(this)
      return
    }
    when (shortcutType) {
      1 -> {
        try {
          // One intent is started on its own. Otherwise the whole array is started together.
          if (intents.size == 1) {
            ActivityLauncher.startActivity(context, intents.first(), sourceBounds)
          } else {
            ActivityLauncher.startActivities(context, intents, sourceBounds)
          }
          // openDefault is reached only if the launch did not throw.
          openDefault(root, item)
        }
        catch (ex : ActivityNotFoundException) {
          ex.printStackTrace()
          ErrorLogger.showShortcutError(context)
        }
        catch (ex : SecurityException) {
          // The permission fallback is tried only for a single intent. When it starts a request,
          // the error message is suppressed.
          if (intents.size != 1 || !requestPermissionIfRequired(app, intents.first())) {
            ex.printStackTrace()
            ErrorLogger.showShortcutError(context)
          }
        }
        catch (ex : Exception) {
          ex.printStackTrace()
          ErrorLogger.showShortcutError(context)
        }
      }
      2 -> {
        if (intents.isEmpty()) {
          ErrorLogger.reportUnknownError(context, RuntimeException("no intent found"))
          return
        }
        root.settings.onPinResult(intents.first())
        openDefault(root, item)
      }
      0 -> {
        // Below API 25, type 0 does nothing.
        if (SdkVersionFlags.isAtLeastApi25) {
          val shortcutManager = root.settings
          // The pin falls back to the current user when model.user is null. openDefault runs only
          // if the pin was accepted.
          val acccepted = shortcutManager.requestPinShortcut(model.packageName, shortcutId, view?.getScreenBounds(), ViewUtils.makeBundle(view), model.user ?: root.userProfiles.getCurrentUser())
          if (acccepted) {
            openDefault(root, item)
          }
        }
      }
      3 -> {
        // Type 3 needs the view to open from, and shows an error without it.
        if (view != null) {
          root.shortcuts2.openFromView(this, view)
        } else {
          ErrorLogger.showUnknownError(context)
        }
      }
      else -> throw SwitchCaseException(shortcutType)
    }
  }

  override fun onRemove(root: LauncherRoot) {
    // The dialog text depends on isFolder. The deletion runs only in the confirm callback.
    openRemoveConfirmation(if (isFolder) R.string.dialog_remove_folder else R.string.dialog_remove_shortcut) { _, _ -> root.settings.deleteShortcut(this) }
  }

  override fun toString(): String {
    return "Hg/l3gm+ZuAGdVIL(${super.toString()} Pg/l3gm+ZuAGfw='$shortcutId')"
  }
}
