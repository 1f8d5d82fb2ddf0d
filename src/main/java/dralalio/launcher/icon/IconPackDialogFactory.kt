/*
 * Builds and handles an icon-pack choice sheet: it loads a badged icon for each row off the main
 * thread and acts on the row the user picks. Rows whose package name is one of "~reset~",
 * "~dots~", "~more~" or "~none~" stand for built-in actions rather than installed packages. With
 * no icon target, a choice goes to host.iconManager.setIconPack. With a target, the code resets,
 * clears or applies an icon for that one item through the IconPackPicker view. showIconPicker is
 * the entry point and hands this factory to IconPackListBuilder.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext2
import dralalio.launcher.dialog.ChoiceSheet
import common.AppInfo
import app.purchase.AppInfoShortcut
import common.DecoratedDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Controller of the icon pack picker: fills the choice sheet, loads the row icons and applies the
 * chosen pack, drawer-wide or for one icon target.
 */
class IconPackDialogFactory(val host: LauncherContext2,
                     val iconPacks: List<IconPackInfo>,
                     private val view: IconPackPicker,
                     val iconTarget: AppInfo?,
                     val defaultPackage: String?) {

    private val context = host.context

    private val packageManager = context.packageManager

    /**
     * One loader made at construction and reused by loadDrawable to badge every row icon.
     */
    private val iconTinter = host.iconManager.newIconLoader()

    internal fun showPackDialog(pack: IconPackInfo, appInfo: AppInfo?) {
        // Precondition: only the "~dots~" row may open this sheet; any other pack throws
        // IllegalArgumentException.
        require (pack.packageName == "~dots~")

        // The sheet's cancel action reopens the pack picker.
        host.dialogManager.showSheet(configure = IconPackDialog(this, DotsIconProvider(context), pack, appInfo))
    }

    /**
     * Runs on Dispatchers.Default and yields null when an installed pack package can no longer be
     * found, so callers must cope with a missing row icon.
     */
    internal suspend fun loadDrawable(item: IconPackInfo) = withContext(Dispatchers.Default) {
        val d = when(item.packageName) {
            "~reset~" -> {
                buildDecoratedIcon(
                        context,
                        ContextCompat.getDrawable(context, R.drawable.ic_replay_24dp)!!)
            }
            "~dots~" -> {
                DecoratedDrawable(context,
                        ContextCompat.getDrawable(context, R.drawable.ic_dots_icon_pack),
                        backTint = ContextCompat.getColor(context, R.color.white),
                        backSize = 0.7878788f)
            }
            "~more~" -> {
                buildDecoratedIcon(
                        context,
                        ContextCompat.getDrawable(context, R.drawable.ic_get_app_24dp)!!)
            }
            "~none~" -> {
                buildDecoratedIcon(
                        context,
                        ContextCompat.getDrawable(context, R.drawable.ic_block_white_24dp)!!)
            }
            else -> {
                try {
                    // The !! assumes every non-sentinel row carries a package name; a null here
                    // throws NullPointerException, which this try does not catch.
                    packageManager.getApplicationIcon(item.packageName!!)
                } catch (e: PackageManager.NameNotFoundException) {
                    return@withContext null
                }
            }
        }
        iconTinter.createBadgedDrawable(d, null)
    }

    /**
     * Shared by the reset, more and none rows, so those three glyphs get the same grey_900 and
     * white colouring.
     */
    private fun buildDecoratedIcon(context: Context, d: Drawable): Drawable = DecoratedDrawable(
            context,
            d,
            ContextCompat.getColor(context, R.color.grey_900),
            ContextCompat.getColor(context, R.color.white))

    internal fun applyIconChoice(item: IconPackInfo, appInfo: AppInfo?) {
        // "~more~" is checked before the target, so it shows the install prompt whether or not an
        // icon target is set.
        if (item.packageName == "~more~") {
            view.showInstallPrompt()
        } else if (appInfo == null) {
            // Drawer-wide mode: "~none~" maps to a null pack, and every other row, including
            // "~reset~", is passed through unchanged.
            host.iconManager.setIconPack(
                    host,
                    if (item.packageName == "~none~")
                        null
                    else
                        item)
        } else {
            val packageName = item.packageName!!
            if (packageName == "~reset~") {
                view.applyIcon(appInfo)
                host.eventLogger.logEvent("reset_custom_icon")
            } else if (packageName == "~none~") {
                view.launchApply(appInfo, NoneIcon)
            } else {
                // A null result means the pack's resources could not be obtained, which sends the
                // choice down the fallback branch below.
                val resources = IconPackPicker.getPackResources(host.context, packageName)
                if (resources != null) {
                    // The event name records whether the chosen pack equals defaultPackage, e.g.
                    // picking defaultPackage logs "custom_icon_default_pack".
                    host.eventLogger.logEvent(
                            if (packageName == defaultPackage)
                                "custom_icon_default_pack"
                            else
                                "custom_icon_different_pack")
                    view.enqueueApply(appInfo, IconPackData(host.context, resources, packageName))
                } else {
                    // If the default pack is unavailable and the target is a shortcut, the
                    // shortcut reverts to its own icon only when isSelectable() is true; otherwise
                    // nothing happens.
                    if (packageName == defaultPackage && appInfo is AppInfoShortcut) {
                        // Fall back to the shortcut's own icon
                        if (appInfo.isSelectable()) {
                            view.applyIcon(appInfo)
                            host.eventLogger.logEvent("reset_custom_icon")
                        }
                    } else {
                        // Any other unavailable pack is still applied, using an IconPackItem built
                        // from the package name alone.
                        view.launchApply(appInfo, IconPackItem(packageName))
                    }
                }
            }
        }
    }

    fun showIconPicker() {
        host.dialogManager.setDialog(ChoiceSheet(host, IconPackListBuilder(this)))
    }
}
