package dralalio.launcher.icon

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.purchase.AppInfo
import app.purchase.AppShortcut
import app.purchase.LauncherDao
import app.purchase.LauncherModel
import app.purchase.LauncherTarget
import app.purchase.awaitEndAction
import app.purchase.copyOf
import app.purchase.toNumberOrNull
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext2
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.savesystem.Database
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content of the dots icon pack sheet: previews items one after another together with the dot
 * icon each gets.
 */
internal class PreviewDialogBinder(private val dialog: IconPackDialog) : (SimpleDialogSheet, View?) -> Unit {
    override fun invoke(sheet: SimpleDialogSheet, view: View?) {
        bindPreview(sheet, view!!)
    }

    private fun bindPreview(sheet: SimpleDialogSheet, view: View) {

        val wrapperView = view.findViewById<View>(R.id.content_wrapper)
        val headerTextView = view.findViewById<TextView>(R.id.header_text_view)
        val iconImageView = view.findViewById<ImageView>(R.id.icon_image_view)

        // hidden until the first preview item is shown
        wrapperView.alpha = 0f

        sheet.launch {
            // The database and item store are read only inside this IO block; the views
            // are updated after withContext returns, outside it.
            val itemInfoList = withContext(Dispatchers.IO) {

                val launcherDao = sheet.manager.database.launcherDao
                val launcherData = launcherDao.findOne(
                    LauncherTarget.component().packageName,
                    LauncherTarget.component().className,
                    sheet.manager.currentUser.id
                )

                // Null when no row is stored for this launcher and user, or when the
                // stored itemId is not numeric; only the component's items are then shown.
                val itemId = launcherData?.let { it.itemId.toNumberOrNull() }

                val appInfo: AppInfo? = when (itemId) {
                    null -> null
                    else -> sheet.manager
                        .itemStore
                        .getById(itemId.toInt())
                }

                val appInfoList = mutableListOf<AppInfo>()

                // the launcher's own item comes first, if it is stored
                appInfo?.let {
                    appInfoList += it
                }

                // then the items taken from the component
                appInfoList += dialog.factory.host
                    .getHost()
                    .getIcon()
                    .getIntents()
                    .copyOf()

                appInfoList
            }

            // Leaving here keeps the wrapper at alpha 0 and avoids a modulo by zero below.
            if (itemInfoList.isEmpty()) {
                return@launch
            }

            // small update delay
            delay(600)

            // cycle through the items until the dialog's scope is cancelled
            var i = 0

            // There is no exit condition; the loop ends only when cancellation of the
            // sheet's scope surfaces at one of the suspending calls.
            while (true) {

                ViewUtils.pulse(wrapperView, 300)

                // The index wraps around, so with 3 items i = 0, 1, 2, 3 picks items 0, 1,
                // 2, 0.
                val appInfo = itemInfoList[i % itemInfoList.size]

                headerTextView.text = appInfo.subtitle
                iconImageView.setImageDrawable(dialog.dotsProvider.loadDotsIcon(appInfo))

                i++

                delay(1200)
                ViewUtils.animator(wrapperView)
                    .awaitEndAction()
                delay(600)
            }
        }
    }
}

/** The app rows of the launcher's database. */
private val Database.launcherDao: LauncherDao
    get() = launcherDao()

/** The user the launcher runs as; its id is the user serial the app rows store. */
private val LauncherRoot.currentUser: StoredUser
    get() = StoredUser(userProfiles.serialNumberFor(userProfiles.currentUser()))

private class StoredUser(val id: Long)

/** The id the app row is stored under (the app item's id). */
private val AppShortcut.itemId: Int
    get() = id

/** The model holding the launcher's items. */
private val LauncherRoot.itemStore: LauncherModel
    get() = launcherModel

/** The app item stored under [id], if the model has it. */
private fun LauncherModel.getById(id: Int): AppInfo? = getPageLocked(id)

/** The items the dots preview cycles through after the launcher's own: the apps shown. */
private fun LauncherContext2.getHost(): LauncherRoot = rootScreen

private fun LauncherRoot.getIcon(): LauncherModel = launcherModel

private fun LauncherModel.getIntents(): List<AppInfo> = getVisiblePages()

private val AppInfo.subtitle: String
    get() = getSubtitle()
