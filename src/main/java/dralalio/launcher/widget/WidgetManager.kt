/*
 * Manages the launcher's home-screen app widgets. It lists installed providers across user
 * profiles, allocates and binds widget ids, runs the bind-permission and configure activities,
 * puts the finished widget into the favorites feed and builds the views that show it. A single
 * pendingRequest slot carries a request from requestCreateWidget through processPendingRequest to
 * onActivityResult. The request codes 5397, 5398, 5399 and 5401 both select the step and serve as
 * activity request codes. Placement runs on the launcher's coroutine scope, with widget creation
 * and database writes moved to Dispatchers.IO, and host listening is switched by onTick and
 * onRefresh.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.view.View
import app.purchase.ActivityResultHost
import common.ComponentKey
import app.purchase.ErrorLogger
import app.purchase.HomeEventDispatcher
import android.os.UserManager
import app.purchase.ItemInfo
import app.purchase.ItemListAction
import app.purchase.LabelFormatter
import common.PackageUserFilter
import app.purchase.SingletonFeed
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.savesystem.Database
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listens to the favorites feed (onReplaced), the notification center (activity results) and the
 * event dispatcher (ticks). The constructor registers all three in init, so every instance is
 * wired up as soon as it is built.
 */
open class WidgetManager(private val launcher: LauncherRoot) : SingletonFeed.Listener, ActivityResultHost.ResultListener, HomeEventDispatcher.TickListener {

    private val context: Context = launcher.context
    private val userManager: UserManager = context.getSystemService(UserManager::class.java)
    private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
    private val appWidgetHost: PreviewScreenHost = PreviewScreenHost(launcher)
    /**
     * Only one request can wait at a time: requestCreateWidget overwrites it, and onActivityResult
     * and processPendingRequest clear it once a step ends or fails.
     */
    private var pendingRequest: PendingRequest? = null

    init {

        launcher.actionMenu.homeWidget.addListener(this)
        launcher.notificationCenter.addListener(this)
        launcher.eventDispatcher.addListener(this)
    }

    /**
     * Any exception from starting the configure activity is shown to the user as an unavailable
     * app and reported as false. The caller then decides whether to drop the pending request.
     */
    private fun tryStartConfigure(activity: Activity, appWidgetId: Int, requestCode: Int): Boolean {
        return try {
            appWidgetHost.startAppWidgetConfigureActivityForResult(activity, appWidgetId, 0, requestCode, null)
            true
        } catch (e: Exception) {
            ErrorLogger.showAppNotAvailable(context)
            false
        }
    }

    /**
     * -1 is this class's value for "no id", so callers may pass a request's unset id or a missing
     * result extra and nothing is deleted.
     */
    fun deleteWidgetId(appWidgetId: Int) {
        if (appWidgetId != -1) {
            appWidgetHost.deleteAppWidgetId(appWidgetId)
        }
    }

    fun getLauncher(): LauncherRoot {
        return launcher
    }

    private fun setHostListening(listening: Boolean) {
        appWidgetHost.setHostListening(listening)
    }

    fun startHostListening() {
        appWidgetHost.startListening()
    }

    protected fun getAppWidgetManager(): AppWidgetManager {
        return appWidgetManager
    }

    /**
     * Used when requestCreateWidget has no activity: the request stays in pendingRequest until the
     * notification center hands over an activity to process it with.
     */
    private fun registerActivityCallback() {
        launcher.notificationCenter.withActivity { activity ->
            processPendingRequest(activity)
        }
    }

    /**
     * Fails with IllegalArgumentException on -1, so only an allocated and bound id reaches the
     * feed. A callback that is no longer ready stops the add silently.
     */
    private fun addBoundWidget(appWidgetId: Int, appWidgetProviderInfo: AppWidgetProviderInfo, callback: WidgetCallback?) {
        require(appWidgetId != -1) { "id invalid" }
        if (callback != null && !callback.isReady()) return

        // The feed is read before the coroutine starts and is passed in, so the item goes to the
        // feed that was current when the add was asked for.
        val feed = launcher.actionMenu.homeWidget
        launcher.launch {
            completeAddWidget(appWidgetProviderInfo, appWidgetId, feed, callback)
        }
    }

    /**
     * Builds the widget item off the main thread and then, back on the launcher's scope, swaps it
     * into the favorites feed, refreshes the home screen and only then tells the listener the id.
     * An EntityException from creation or replacement is reported and the listener is not called;
     * other exceptions are not caught here.
     */
    private suspend fun completeAddWidget(
        providerInfo: AppWidgetProviderInfo,
        widgetId: Int,
        favoritesFeed: SingletonFeed,
        listener: WidgetCallback?
    ) {
        try {
            val widgetItem = withContext(Dispatchers.IO) {
                WidgetFactory.createWidget(launcher, LabelFormatter(launcher), providerInfo, widgetId)
            }

            favoritesFeed.replace(widgetItem as LauncherWidgetItem)
            launcher.homeScreen.refresh()
            listener?.onWidgetEvent(widgetId)
        } catch (e: EntityException) {
            ErrorLogger.reportError(e)
        }
    }

    // Asks before the favorites are replaced by the requested widget
    private fun replaceFavoritesDialog(
        request: PendingRequest,
        activity: Activity
    ): SimpleSelectionItem.DialogBuilder.() -> Unit = {
        setTitleRes(R.string.dialog_widgets_favorites_replace_title)
        setMessageRes(R.string.dialog_widgets_favorites_replace_text)
        setPositiveButton(R.string.dialog_widgets_favorites_replace_positive) { _, _ ->
            requestCreateWidget(
                (request as AppWidgetRequest).providerInfo,
                activity,
                request.configurable,
                false,
                request.listener
            )
        }
        setNeutralButton(R.string.dialog_widgets_favorites_replace_negative)
    }

    fun stopListeners() {
        appWidgetHost.stopListening()
        appWidgetHost.clearViews()
    }

    /**
     * With no filter, the result gathers providers from every user profile of this device. With a
     * filter, it holds only the filter's user and package, so a provider with the same package
     * under another profile is left out.
     */
    protected open fun getInstalledProviders(packageFilter: PackageUserFilter?): List<AppWidgetProviderInfo> {
        if (packageFilter == null) {
            val list = ArrayList<AppWidgetProviderInfo>()
            for (userHandle in userManager.getUserProfiles()) {
                list.addAll(appWidgetManager.getInstalledProvidersForProfile(userHandle))
            }
            return list
        }
        // The result is copied into an ArrayList so the iterator below can remove entries that
        // don't match the package.
        val providers = ArrayList(appWidgetManager.getInstalledProvidersForProfile(packageFilter.user))
        val it = providers.iterator()
        while (it.hasNext()) {
            val provider = it.next()
            if (provider.provider.packageName != packageFilter.packageName) it.remove()
        }
        return providers
    }

    /**
     * Starts adding a widget for a provider. The defaults ask through a dialog, allow
     * configuration, target the favorites feed and use the current activity if one is given.
     */
    fun requestCreateWidget(appWidgetProviderInfo: AppWidgetProviderInfo,
                            activity: Activity? = null,
                            configurable: Boolean = true,
                            allowDialog: Boolean = true,
                            callback: WidgetCallback? = null,
                            bundle: Bundle? = null,
                            options: ItemListAction = launcher.actionMenu.homeWidget) {
        // An earlier request is only reported here. It is overwritten further down, but the early
        // returns below leave it in place.
        if (pendingRequest != null) ErrorLogger.reportError(RuntimeException("old pending request got thrown away"))
        // An unready callback ends the call before any widget id is allocated.
        if (callback != null && !callback.isReady()) return
        val enabled: Boolean = options.isEnabled()
        // The dialog is used only when it is allowed and the feed already shows a widget. For
        // example, with allowDialog=true and a widget placed, a 5399 request with id -1 is made;
        // the dialog's positive button calls back here with allowDialog=false, which allocates and
        // binds a fresh id.
        val request = if (!allowDialog || !enabled) {
            val provider: ComponentName = appWidgetProviderInfo.provider
            val allocateAppWidgetId: Int = appWidgetHost.allocateAppWidgetId()
            // If the silent bind is refused, the request becomes 5398 and the user is asked for
            // bind permission. If it is accepted, the widget is added at once when no configure
            // step is needed; otherwise it becomes a 5397 configure request.
            if (!appWidgetManager.bindAppWidgetIdIfAllowed(allocateAppWidgetId, provider, bundle)) {
                AppWidgetRequest(
                    5398,
                    allocateAppWidgetId,
                    appWidgetProviderInfo,
                    callback,
                    configurable,
                    options
                )
            } else if (!configurable || appWidgetProviderInfo.configure == null) {
                // The id is already bound, so the widget goes straight into the feed and no
                // request is stored.
                addBoundWidget(allocateAppWidgetId, appWidgetProviderInfo, callback)
                return
            } else AppWidgetRequest(
                5397,
                allocateAppWidgetId,
                appWidgetProviderInfo,
                callback,
                configurable,
                options
            )
        } else AppWidgetRequest(5399,
            -1,
            appWidgetProviderInfo,
            callback,
            configurable,
            options
        )
        // Runs the request right away when an activity is known; otherwise it waits for one
        // through the notification center.
        pendingRequest = request
        if (activity != null) processPendingRequest(activity)
        else registerActivityCallback()
    }

    /**
     * Each tick turns host listening back on, and onRefresh turns it off again.
     */
    override fun onTick(time: Long) {
        setHostListening(true)
    }

    /**
     * The home screen is shown (or a scrollbar drag ended): the widget host takes updates again.
     */
    fun onVisible(time: Long) = onTick(time)

    /**
     * The home screen is hidden (or the scrollbar is dragged): the widget host stops taking updates.
     */
    fun onHidden() = onRefresh()

    /**
     * The widget the home screen shows (the favorites feed's widget item), if any.
     */
    val selectedItem: ItemInfo?
        get() = launcher.actionMenu.homeWidget.current

    /**
     * The secret commands' name for this manager.
     */
    val container: WidgetManager
        get() = this

    /**
     * Rebinds the home list's rows (the home widget among them), so a changed home setting shows
     * at once.
     */
    fun requestRebind() {
        launcher.homeScreen.refresh()
    }

    override fun onRefresh() {
        setHostListening(false)
    }

    override fun onPermissionResult(activity: Activity, code: Int, text: String, flag: Boolean): Boolean {
        return false
    }

    /**
     * Changes only a LauncherWidgetItem that is the feed's current item, and only when its resize
     * mode differs. The in-memory value is set first, and the database write follows on IO.
     */
    fun updateHomeWidgetAlignment(alignment: Int) {
        val item: ItemInfo? = launcher.actionMenu.homeWidget.current
        if (item !is LauncherWidgetItem) return
        if (item.getResizeMode() != alignment) {
            item.setResizeMode(alignment)
            launcher.launch {
                withContext(Dispatchers.IO) {
                    try {
                        // A failed write is reported but not undone, so the item keeps the new
                        // mode for this run even if it was not stored.
                        launcher.database.entryRegistry().swapEntries(item.id.id, alignment)
                    } catch (e: Exception) {
                        ErrorLogger.reportError(e)
                    }
                }
            }
        }
    }

    /**
     * Returns true when the result belonged to this manager, so it counts as consumed. The request
     * is taken out of the slot before any checks, so a failed or cancelled result cannot be
     * answered twice.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A configure-only request (5401) was already dropped in processPendingRequest, so its
        // result is simply taken.
        if (requestCode == 5401) {
            pendingRequest = null
            return true
        }
        // Results for other request codes, or arriving when nothing waits, are left for other
        // listeners.
        if (requestCode != 5397 && requestCode != 5398) return false
        val localRequest: PendingRequest = pendingRequest ?: return false
        pendingRequest = null
        when (localRequest) {
            is AppWidgetRequest -> {
                // A missing intent or extra becomes -1, which fails the check below and leads to
                // cleanup.
                val intExtra: Int = data?.getIntExtra("appWidgetId", -1) ?: -1
                // -1 is Activity.RESULT_OK. The widget is added (or configured next) only when the
                // returned id matches the request's id and the callback, if any, is still ready.
                if (intExtra != -1 && localRequest.appWidgetId == intExtra && resultCode == -1) {
                    val callback: WidgetCallback? = localRequest.listener
                    if (callback == null || callback.isReady()) {
                        when (requestCode) {
                            5398 -> {
                                // After permission is granted, a configurable provider with a
                                // configure activity is turned into a 5397 request and started at
                                // once. Its result comes back here under 5397 and adds the widget.
                                if (localRequest.providerInfo.configure != null && localRequest.configurable) {
                                    pendingRequest = AppWidgetRequest(
                                        5397,
                                        localRequest.appWidgetId,
                                        localRequest.providerInfo,
                                        localRequest.listener,
                                        localRequest.configurable,
                                        localRequest.options
                                    )
                                    processPendingRequest(activity)
                                } else {
                                    addBoundWidget(localRequest.appWidgetId, localRequest.providerInfo, localRequest.listener)
                                }
                            }
                            5397 -> {
                                addBoundWidget(localRequest.appWidgetId, localRequest.providerInfo, localRequest.listener)
                            }
                            else -> return false
                        }
                        return true
                    }
                }
                // Any failure frees the request's id. The returned id is freed too when it
                // differs, so neither stays allocated; -1 values are skipped by deleteWidgetId.
                deleteWidgetId(localRequest.appWidgetId)
                if (localRequest.appWidgetId != intExtra) deleteWidgetId(intExtra)
                return true
            }
            else -> throw SwitchCaseException(localRequest.toString())
        }
    }

    /**
     * Matches the key's component name against the providers for the key's filter and returns the
     * first match, or null when the provider is not installed for that user and package.
     */
    fun findProviderInfo(componentKey: ComponentKey): AppWidgetProviderInfo? {
        for (widgetInfo in getInstalledProviders(componentKey.getFilter())) {
            if (componentKey.getComponentName() == widgetInfo.provider)
                return widgetInfo
        }
        return null
    }

    /**
     * Cleans up only the displaced item. The new item needs no work here, and a null old item
     * means nothing was replaced.
     */
    override fun onReplaced(position: Int, oldItem: ItemInfo?, newItem: ItemInfo?) {
        launcher.launch {
            if (oldItem != null) {
                removeFeedDependentItemInfo(oldItem)
            }
        }
    }

    /**
     * Database cleanup runs only for items whose id type is 1, and its errors are reported without
     * stopping applyUpdate, which runs for every item.
     */
    suspend fun removeFeedDependentItemInfo(item: ItemInfo) {
        withContext(Dispatchers.IO) {
            try {
                if (item.id.type == 1) {
                    val database: Database = launcher.database
                    database.entryRegistry().selectIndex(item.id.id)
                    database.itemDao().update(item.id.id, 0)
                }
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
            launcher.launcherModel.applyUpdate(item.id)
        }
        // The widget id is freed after the IO block, back on the caller's context. The cast
        // assumes every type-1 item is a LauncherWidgetItem.
        if (item.id.type == 1) {
            deleteWidgetId((item as LauncherWidgetItem).getWidgetId())
        }
    }

    fun setPendingRequest(pendingRequest: PreviewScreenHost.PendingRequest) {
        appWidgetHost.setPendingRequest(pendingRequest)
    }

    fun clearPendingRequest(pendingRequest: PreviewScreenHost.PendingRequest) {
        appWidgetHost.clearPendingRequest(pendingRequest)
    }

    /** Whether a widget is placed on the home screen. */
    val isEnabled: Boolean
        get() = launcher.actionMenu.homeWidget.isEnabled()

    /**
     * Upgrade step (BootManager, versions <= 120): drops a widget request left waiting for its
     * bind/configure dialog. Nothing else of the widget dialogs is stored, so at boot this only
     * makes sure no old request is answered.
     */
    fun resetDialogs() {
        pendingRequest = null
    }

    /**
     * Chooses the replace title when a widget is already placed and the add title otherwise,
     * following the same check as isEnabled.
     */
    fun getPendingTitleRes(): Int {
        return if (launcher.actionMenu.homeWidget.isEnabled()) R.string.pref_custom_widget_replace
        else R.string.pref_custom_widget_add
    }

    /**
     * Runs the step the pending request names. A null slot does nothing. Steps that end the
     * request clear the slot themselves, while 5397 and 5398 keep it for onActivityResult.
     */
    fun processPendingRequest(activity: Activity) {
        val localRequest: PendingRequest = pendingRequest ?: return
        when (localRequest) {
            is AppWidgetRequest -> when (localRequest.requestCode) {
                // configure a widget that is already bound
                5397 -> {
                    // Fails with IllegalStateException for a non-configurable request. A configure
                    // activity that cannot start drops the request, since no result will come
                    // back.
                    check(localRequest.configurable) { "widget configuration not allowed" }
                    if (!tryStartConfigure(activity, localRequest.appWidgetId, localRequest.requestCode))
                        pendingRequest = null
                }
                // ask the user for permission to bind the widget
                5398 -> {
                    val appWidgetProviderInfo: AppWidgetProviderInfo = localRequest.providerInfo
                    // The bind intent carries the allocated id, the provider component and its
                    // profile. The result returns under 5398 to onActivityResult.
                    val intent = Intent("android.appwidget.action.APPWIDGET_BIND")
                        .putExtra("appWidgetId", localRequest.appWidgetId)
                        .putExtra("appWidgetProvider", appWidgetProviderInfo.provider)
                        .putExtra("appWidgetProviderProfile", appWidgetProviderInfo.getProfile())
                    try {
                        activity.startActivityForResult(intent, 5398)
                    } catch (e: ActivityNotFoundException) {
                        // Without an activity to grant bind permission the request is dropped, but
                        // the id allocated for it is not freed here.
                        ErrorLogger.logException(e, null)
                        pendingRequest = null
                    }
                }
                // hand the request over to a dialog
                5399 -> {
                    // The slot is cleared before the sheet is shown. A confirmed dialog starts a
                    // new request of its own with allowDialog=false.
                    pendingRequest = null
                    launcher.getDialogManager().showSheet(configure = replaceFavoritesDialog(localRequest, activity))
                }
                // configure only; the request ends right away
                5401 -> {
                    check(localRequest.configurable) { "widget configuration not allowed" }
                    // The result of this start is not checked, because the request ends either way
                    // and its result is only taken in onActivityResult.
                    tryStartConfigure(activity, localRequest.appWidgetId, localRequest.requestCode)
                    pendingRequest = null
                }
                else -> throw SwitchCaseException(localRequest.requestCode)
            }
            else -> throw SwitchCaseException(localRequest.toString())
        }
    }

    /**
     * Like getInstalledProviders(null), but an oversized binder reply from any profile gives an
     * empty list, discarding providers already gathered from earlier profiles.
     */
    fun getAllProviders(): List<AppWidgetProviderInfo> {
        val list = ArrayList<AppWidgetProviderInfo>()
        try {
            for (userHandle in userManager.getUserProfiles()) {
                list.addAll(appWidgetManager.getInstalledProvidersForProfile(userHandle))
            }
        } catch (e: TransactionTooLargeException) {
            return emptyList()
        }
        return list
    }

    /**
     * Returns the widget's view, a preview placeholder while the item still has flags set, or null
     * in safe mode or when the provider is gone. Unresolvable items are removed from the feed.
     */
    fun createWidgetView(item: LauncherWidgetItem, holder: AnchoredWidget): ItemView? {
        if (launcher.context.getPackageManager().isSafeMode()) return null

        // Flag 2 means no provider lookup, flag 1 finds the provider through the item's component,
        // and otherwise the bound widget id is asked about.
        val appWidgetProviderInfo: AppWidgetProviderInfo? = if (item.hasFlag(2)) {
            null
        } else if (item.hasFlag(1)) {
            findProviderInfo(item.getComponent())
        } else {
            appWidgetManager.getAppWidgetInfo(item.getWidgetId())
        }
        if (!item.hasFlag(2) && !item.hasNoFlags()) {
            // A flagged item whose provider can't be found is reported and removed. The removal is
            // posted to the holder's view, so it runs after this call returns.
            if (appWidgetProviderInfo == null) {
                val message = "Removing restored widget: id=" + item.getWidgetId() +
                        " belongs to component " + item.getComponent() + ", as the provider is null"
                ErrorLogger.reportError(RuntimeException(message))
                holder.itemView.post { launcher.actionMenu.homeWidget.removeItem(item) }
                return null
            }
            if (item.hasFlag(1)) {
                // Flag 16 is set right after a new id is allocated, so a later call does not
                // allocate again, even when binding failed. In that case flags 1 and 16 stay set
                // and the preview view is returned.
                if (!item.hasFlag(16)) {
                    item.setWidgetId(appWidgetHost.allocateAppWidgetId())
                    item.setFlag(16, true)
                    val hasIntentExtras: Boolean = item.hasFlag(32)
                    // Bind options are taken from the item's intent extras only when flag 32 is
                    // set. The intent and flag 32 are then cleared, whatever the bind result.
                    val extras = if (hasIntentExtras) item.getIntent()?.getExtras() else null
                    val componentKey = item.getComponent()
                    val bindAppWidgetIdIfAllowed: Boolean = appWidgetManager.bindAppWidgetIdIfAllowed(item.getWidgetId(), componentKey.getUser(), componentKey.getComponentName(), extras)
                    item.setIntent(null)
                    item.setFlag(32, false)
                    // For example, an item with only flag 1 whose bind succeeds and whose provider
                    // has a configure activity ends with flag 4 alone, so it still gets the
                    // preview view. Without a configure activity it ends with no flags and gets
                    // the real view.
                    if (bindAppWidgetIdIfAllowed) {
                        item.clearFlags()
                        if (appWidgetProviderInfo.configure != null && !hasIntentExtras) {
                            item.setFlag(4, true)
                        }
                    }
                }
            } else if (item.hasFlag(4) && appWidgetProviderInfo.configure == null) {
                // Flag 4 is dropped when the provider has no configure activity, so the widget
                // view is shown at once.
                item.clearFlags()
            }
        }
        // Only an item with no flags left gets a real host view, which also needs a provider. An
        // unflagged item with no provider is removed the same posted way.
        return if (item.hasNoFlags()) {
            if (appWidgetProviderInfo == null) {
                holder.itemView.post { launcher.actionMenu.homeWidget.removeItem(item) }
                null
            } else {
                item.applyProviderInfo(appWidgetProviderInfo)

                // The host may return no view, and then this method returns null too.
                appWidgetHost.createItemView(context, item.getWidgetId(), appWidgetProviderInfo)?.apply {
                    visibility = View.VISIBLE
                    isFocusable = true
                    tag = item
                    setWidgetViewHolder(holder)
                    setPadding(0, 0, 0, 0)
                }
            }
        } else {
            // Any flag still set leaves the item unfinished, so a WidgetPreviewView stands in with
            // the same tag, holder and padding as a real widget view.
            WidgetPreviewView(launcher).apply {
                visibility = View.VISIBLE
                isFocusable = true
                tag = item
                setWidgetViewHolder(holder)
                setPadding(0, 0, 0, 0)
            }
        }
    }

    /**
     * requestCode chooses the step in processPendingRequest and onActivityResult. options is the
     * feed the request targets.
     */
    abstract class PendingRequest(val requestCode: Int, val options: ItemListAction)

    /**
     * appWidgetId stays -1 until an id is allocated, as in the dialog request. The listener is
     * checked for readiness before the widget is added.
     */
    class AppWidgetRequest(
        requestCode: Int,
        val appWidgetId: Int = -1,
        val providerInfo: AppWidgetProviderInfo,
        val listener: WidgetCallback?,
        val configurable: Boolean = true,
        options: ItemListAction
    ) : PendingRequest(requestCode, options)

    /**
     * isReady is checked when a request starts, when its activity result arrives and before the
     * widget is added. onWidgetEvent gets the widget id once the item is in the feed and the home
     * screen has been refreshed.
     */
    interface WidgetCallback {
        fun isReady(): Boolean
        fun onWidgetEvent(appWidgetId: Int)
    }

    /**
     * Callers get a manager through create, so the SDK choice is made in one place.
     */
    companion object {
        fun create(launcher: LauncherRoot): WidgetManager {
            // The subclass is used only when SdkVersionFlags.isAtLeastApi26 is set.
            return if (SdkVersionFlags.isAtLeastApi26) WidgetProviderList(launcher)
            else WidgetManager(launcher)
        }
    }
}
