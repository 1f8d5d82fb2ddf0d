/*
 * Connects the launcher to the Sesame search service through SesameFrontend and decides when that
 * connection and its onboarding cards should exist. Three conditions drive everything: whether the
 * Sesame app is installed (edgeWatcher), whether the user is pro (navigator snapshot), and two
 * stored flags for the permission prompt and the pro promotion. App install changes, purchase
 * state changes and dialog results all end in refreshConnection plus a re-show of the onboarding
 * cards, and the query methods return empty results unless the connection is both requested and
 * confirmed. Created shortcut items are kept in an LRU cache shared by all instances, and the
 * integration dialog is built by an inner configurator whose button actions call back into
 * setIntegrationState.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.LruCache
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.dialog.SimpleSelectionItem.DialogBuilder
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.UrlLauncher
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.shortcut.PlatformShortcut
import dralalio.launcher.shortcut.ShortcutData
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import app.purchase.AppManager
import app.purchase.DialogChoiceItem
import app.purchase.ErrorLogger
import common.LayoutHost
import app.purchase.OnboardingFeature
import app.purchase.OnboardingProvider
import app.purchase.NotificationKey
import app.purchase.PurchaseModel
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

/**
 * Unchecked casts are suppressed because several SesameFrontend results are cast to
 * Iterable<SesameShortcut>.
 */
@Suppress("UNCHECKED_CAST")
class SesameIntegrator( private val launcher: LauncherScreen, appManager: AppManager) :
    OnboardingProvider, SesameInitOnComplete, PurchaseModel.PurchaseListener
{

    // Watches the package named in the AppListener constructor, and on install or removal
    // re-evaluates the connection and both onboarding cards.
    private val edgeWatcher = object: AppManager.AppListener("ninja.sesame.app.edge") {
        override fun enable() {
            super.enable()
            refreshConnection()
            showProPromotion()
            showPermissionPromptNow()
        }

        override fun disable() {
            super.disable()
            // Clearing both flags on removal lets the prompt and the promotion be pending again if
            // the app returns.
            if (isPermissionSeenValue()) savePermissionSeenValue(false)
            if (isPromotionDismissed()) savePromotionDismissed(false)
            refreshConnection()
            showProPromotion()
            showPermissionPromptNow()
        }
    }

    // Resolved on first access to appProvider, which only happens when getCachedShortcut creates a
    // new item.
    private val lazyAppProvider = lazy { launcher.iconManager.iconRenderer }
    // Starts at 0 but nextId uses incrementAndGet, so the first item id is 1.
    private val idCounter = AtomicInteger(0)

    // Set only by the onConnect and onDisconnect callbacks, so it lags behind updateConnection
    // until SesameFrontend answers.
    private var connected = false
    // The requested connection state, written only in updateConnection.
    private var active = false


    // Unlike isIntegrationActive, this also requires the confirmed connection but not the
    // requested flag alone.
    val isIntegrationEnabled
        get() = isIntegrationAvailable() && SesameFrontend.getIntegrationState(context)

    // Registering with the navigator makes onStateChanged run on purchase changes.
    init {
        launcher.navigator.addListener(this)
        appManager.addAppInstalledListener(edgeWatcher)
    }


    val context: Context get() = launcher.context

    // Returns null below API 25 or when SesameFrontend finds no shortcut info for the item.
    fun createPinnedItem(host: LayoutHost, shortcut: SesameShortcut): ShortcutData? {
        if (!SdkVersionFlags.isAtLeastApi25) return null
        val info = SesameFrontend.getShortcutInfo(context, shortcut)
        return info?.let { PlatformShortcut(launcher, host, it) }
    }

    val isIntegrationActive: Boolean
        get() = active && isProUser() && SesameFrontend.getIntegrationState(context)

    /* recents */

    /* gets the rank/position of package ids in Sesame's recents */
    val recentAppIds: List<Int>
        get() {
            // Asks for at most 4 recents and maps each to a launcher database id for the current
            // user.
            if (!isIntegrationAvailable()) return emptyList()
            val shortcuts = SesameFrontend.getRecentApps(4) as Iterable<SesameShortcut>
            val matchTime = launcher.userProfiles.getCurrentUserId()
            val list = ArrayList<Int>()

            for (item in shortcuts) {
                // Entries whose component name is null, cannot be parsed or has no row for this
                // user are skipped, so the list keeps Sesame's order but may hold fewer than 4
                // ids.
                val rank = item
                    .componentName
                    ?.let { ComponentName.unflattenFromString(it) }
                    ?.let { launcher.database.launcherDao().getIdByKeys(it.packageName, it.className, matchTime) }

                if (rank != null) list.add(rank)
            }

            return list
        }

    /* gets Sesame recents associated with a componentName */
    fun getRecentComponentShortcuts(name: ComponentName): List<SesameShortcutItem> {
        return if (!isIntegrationAvailable()) emptyList()
        else {
            // Up to 8 shortcuts for the component, each passed through the shared cache.
            val shortcuts = SesameFrontend.getRecentComponentShortcuts(name, true, 8) as Iterable<SesameShortcut>
            val list = ArrayList<SesameShortcutItem>()

            for (item in shortcuts) {
                // Shortcuts without an id yield null from getCachedShortcut and are dropped.
                getCachedShortcut(item)?.let(list::add)
            }

            list
        }
    }

    /* get the top few recent app shortcuts */
    fun getRecentShortcuts(): List<SesameShortcut> {
        // At most 3 shortcuts, returned as SesameFrontend gives them, without wrapping in cached
        // items.
        return if (!isIntegrationAvailable()) emptyList()
        else SesameFrontend.getRecentAppShortcuts(null, true, 3)
    }

    /* get all recent app shortcuts */
    fun getRecentAppShortcuts(): List<SesameShortcutItem> {
        return if (!isIntegrationAvailable()) emptyList()
        else {
            // The limit of 512 serves as the "all" in this method's purpose.
            val shortcuts = SesameFrontend.getRecentAppShortcuts(null, true, 512) as Iterable<SesameShortcut>
            val list = ArrayList<SesameShortcutItem>()

            for (item in shortcuts) {
                getCachedShortcut(item)?.let(list::add)
            }

            list
        }
    }

    /* sends a query to Sesame and returns results via callback */
    fun search(query: String, complete: SuggestOnComplete?): SearchResults? {
        // Returns null without calling the callback when the integration is unavailable.
        return if (!isIntegrationAvailable()) null
        else SesameFrontend.search(query, 0, 8, true, complete, 4)
    }


    /* interface: PurchaseListener, OnboardingProvider, and SesameInitOnComplete */

    override fun onStateChanged(entitlements: PurchaseModel.Entitlements) {
        // Any entitlement change can flip isProUser, which every card condition and the connection
        // depend on.
        showPermissionPromptNow()
        showProPromotion()
        refreshConnection()
    }


    override fun onConnect() {
        connected = true
    }

    override fun onDisconnect() {
        connected = false
    }

    // Both features require the app to be installed; the prompt needs a pro user and the promotion
    // a non-pro one, so for one pro state at most one is pending.
    override fun isFeaturePending(feature: OnboardingFeature) = when(feature) {
        OnboardingFeature.SESAME_PERMISSION_PROMPT -> isEdgeSupported() && !isPermissionSeenValue() && isProUser()
        OnboardingFeature.SESAME_PRO_PROMOTION -> isEdgeSupported() && !isPromotionDismissed() && !isProUser()
        else -> throw SwitchCaseException(feature)
    }

    // Both cards share the same button and icon, and either one opens the integration dialog
    // asking to enable, with no preference to update.
    override fun createDialog(feature: OnboardingFeature, builder: DialogChoiceItem.ItemBuilder): DialogChoiceItem {
        val message = when(feature) {
            OnboardingFeature.SESAME_PERMISSION_PROMPT -> R.string.sesame_integration_enable
            OnboardingFeature.SESAME_PRO_PROMOTION -> R.string.sesame_pro_promotion_title
            else -> throw SwitchCaseException(feature)
        }

        val primary = R.string.button_more
        val icon = R.drawable.ic_sesame_24dp
        return DialogChoiceItem(builder, message, user = primary, extras = icon) { _, _ -> showIntegrationDialog(true, null) }
    }


    /* impl methods */

    private fun nextId() = idCounter.incrementAndGet()
    private val appProvider get() = lazyAppProvider.value
    private val prefs get() = launcher.prefs

    /* the Sesame connection is kept only while Sesame is installed, the user is pro and the permission was seen */
    fun refreshConnection() { updateConnection(isEdgeSupported() && isProUser() && isPermissionSeenValue()) }
    // Needs the requested state, the confirmed connection and pro status all at once.
    private fun isIntegrationAvailable() = active && connected && isProUser()

    // Skips repeated requests, so init or disconnect runs only when the requested state actually
    // flips.
    private fun updateConnection(enabled: Boolean) {
        if (enabled == active) return
        active = enabled
        if (enabled) SesameFrontend.init(context, this) else SesameFrontend.disconnect(context)
    }


    // Items are cached by shortcut id, so asking twice for id "a" returns the same item with the
    // same number; once 64 other ids push it out, a new item gets the next counter value.
    fun getCachedShortcut(model: SesameShortcut): SesameShortcutItem? {
        val id = model.id ?: return null
        sesameCache[id]?.let { return it }

        val item = SesameShortcutItem(launcher, model, nextId(), appProvider)
        sesameCache.put(model.id, item)
        return item
    }


    // Package authorization is added to the intent before it is started; when unavailable the
    // intent is silently ignored.
    fun launchIntent(intent: Intent) {
        if (!isIntegrationAvailable()) return
        val context = context
        SesameFrontend.addPackageAuth(context, intent)
        context.startActivity(intent)
    }

    // Returns true when the preference already matches the live state; otherwise shows the dialog
    // and returns false, and setIntegrationState later sets the preference through the weak
    // reference.
    fun setIntegrationStateIfChanged(enabled: Boolean, owner: TwoStatePreference): Boolean {
        return if (isIntegrationActive == enabled) true else {
            showIntegrationDialog(enabled, WeakReference(owner))
            false
        }
    }

    fun runShortcutAction(shortcut: SesameShortcut) {
        if (!isIntegrationAvailable()) return
        // A false result from runAction is shown to the user as an unknown error.
        if (!SesameFrontend.runAction(context, shortcut.actions.asList())) ErrorLogger.showUnknownError(context)
    }


    // Null also when the notification's user profile is disabled.
    fun getAppConfigIntent(filter: NotificationKey) =
        if(!isIntegrationAvailable() || !launcher.userProfiles.isEnabled(filter.user)) null
        else SesameFrontend.createAppConfigIntent(filter.packageName)

    /* onboarding cards and stored flags */

    private fun showPermissionPromptNow() { launcher.controller.show(OnboardingFeature.SESAME_PERMISSION_PROMPT, this) }
    private fun showProPromotion() { launcher.controller.show(OnboardingFeature.SESAME_PRO_PROMOTION, this)}

    fun isEdgeSupported() = edgeWatcher.enabled
    private fun isProUser() = launcher.navigator.snapshot.isPro

    // The two flags are stored as booleans that default to false.
    private fun isPromotionDismissed() = prefs.getBoolean("dralalio.launcher.key.SESAME_PROMOTION_DISMISSED", false)
    private fun savePromotionDismissed(value: Boolean) { prefs.edit { putBoolean("dralalio.launcher.key.SESAME_PROMOTION_DISMISSED", value) } }

    private fun isPermissionSeenValue() = prefs.getBoolean("dralalio.launcher.key.SESAME_PERMISSION_SEEN", false)
    private fun savePermissionSeenValue(value: Boolean) { prefs.edit { putBoolean("dralalio.launcher.key.SESAME_PERMISSION_SEEN", value) } }

    // Arguments are passed in order, so the dialog's enabled receives the pro status and
    // showPermission receives the requested state.
    private fun showIntegrationDialog(enable: Boolean, client: WeakReference<TwoStatePreference>?) {
        val currentState = isIntegrationActive
        launcher.dialogManager.showSheet(configure = SesameDialogConfig(context, isProUser(), enable, currentState, client))
    }

    // Does nothing unless SesameFrontend reports success.
    fun setIntegrationState(enable: Boolean, client: WeakReference<TwoStatePreference>?) {
        SesameFrontend.setIntegrationState(context, enable, object: IntegrationOnComplete {
            override fun onComplete(success: Boolean) {
                if (!success) return

                if (enable) {
                    // Enabling also switches on the home search preference and marks the
                    // permission as seen, which refreshConnection needs before it will connect.
                    launcher.prefs.edit { putBoolean("dralalio.launcher.key.HOME_SEARCH", true) }
                    savePermissionSeenValue(true)
                }

                // Re-showing the prompt after the flag changes lets the controller drop it, and
                // the connection is refreshed before the preference reads isIntegrationActive.
                showPermissionPromptNow()
                refreshConnection()

                if (client != null) {
                    // The preference may already have been collected, in which case nothing is
                    // rebound.
                    client.get()?.apply {
                        checked = isIntegrationActive
                        requestRebind()
                    }
                }
            }
        })
    }

    companion object {
        // Creates the cache of Sesame items, holding at most 64 entries.
        private object SesameCacheHolder : Function0<LruCache<String, SesameShortcutItem>> {
            override fun invoke(): LruCache<String, SesameShortcutItem> = LruCache(64)
        }

        /**
         * Lives in the companion object, so every integrator shares the same cache of at most 64
         * items, created on first use.
         */
        private val sesameCache: LruCache<String, SesameShortcutItem> by lazy(SesameCacheHolder)
    }

    // Fills the Sesame integration dialog.
    private inner class SesameDialogConfig(
        private val context: Context,
        private val enabled: Boolean,
        private val showPermission: Boolean,
        private val integrationActive: Boolean,
        private val dialogRef: WeakReference<TwoStatePreference>?,
    ) : (DialogBuilder) -> Unit {
        /**
         * The message, primary button and neutral button each depend on installation, the pro
         * status passed as enabled, and the live state.
         */
        override fun invoke(builder: DialogBuilder) {
            builder.apply {
                setTitleRes(R.string.pref_sesame_integration)
                setDismissOnTouchEnabled()
                setIconRes(R.drawable.sesame_x_niagara)

                if (isEdgeSupported()) {
                    val text = context.getText(R.string.sesame_integration_explanation)
                    val learnMoreSpan = LearnMoreSpan()
                    val message = SpannableStringBuilder().apply {
                        append(text)
                        append('\n')
                        // The learn-more text carries the clickable span on the same line after
                        // the explanation.
                        append(context.getText(R.string.button_learn_more), learnMoreSpan, 0)
                        // Permission and search-gesture text appears only for a pro user who asked
                        // to enable.
                        if (enabled && showPermission) {
                            append('\n')
                            append(context.getText(R.string.sesame_integration_permission))
                            append(' ')
                            append(context.getString(R.string.sesame_integration_search_gesture_enabled, context.getString(R.string.pref_search_gesture)))
                        }
                    }
                    setMessage(message, true)
                    if (enabled) {
                        // An active integration gets a plain keep-enabled button; otherwise the
                        // button starts enabling.
                        if (integrationActive) {
                            setPositiveButton(R.string.button_keep_enabled)
                        } else {
                            setPositiveButton(R.string.button_enable, positiveListener = EnableAction())
                        }
                    } else {
                        // Non-pro users get a feature toggle tied to the navigator instead of a
                        // positive button.
                        addFeatureToggle(launcher.navigator, false)
                    }
                } else {
                    // Without the app installed, the primary button only opens the help page.
                    setMessageRes(R.string.sesame_integration_explanation)
                    setPositiveButton(R.string.button_learn_more, positiveListener = HelpAction())
                }
                // The neutral button either turns the integration off or records the choice to
                // keep it off.
                if (integrationActive) {
                    setNeutralButton(R.string.button_disable, DisableAction())
                } else {
                    setNeutralButton(R.string.button_keep_disabled, ToggleAction())
                }
            }
        }

        /**
         * Renders the learn-more text underlined in the app's mid blue and opens the help article
         * in a custom tab.
         */
        private inner class LearnMoreSpan : ClickableSpan() {
            override fun onClick(widget: View) {
                UrlLauncher.openCustomTab(this@SesameDialogConfig.context, "https://help.app.example/article/20-sesame-integration")
            }

            override fun updateDrawState(paint: TextPaint) {
                paint.color = ContextCompat.getColor(this@SesameDialogConfig.context, R.color.niagara_mid_blue)
                paint.isUnderlineText = true
            }
        }

        /**
         * Passes the dialog's preference reference on, so the toggle is updated after a successful
         * change.
         */
        private inner class DisableAction : (SimpleDialogSheet, View?) -> Unit {
            override fun invoke(dialog: SimpleDialogSheet, view: View?) = setIntegrationState(false, dialogRef)
        }

        private inner class EnableAction : (SimpleDialogSheet, View?) -> Unit {
            override fun invoke(dialog: SimpleDialogSheet, view: View?) = setIntegrationState(true, dialogRef)
        }

        private inner class HelpAction : (SimpleDialogSheet, View?) -> Unit {
            override fun invoke(dialog: SimpleDialogSheet, view: View?) {
                UrlLauncher.openCustomTab(context, "https://help.app.example/article/20-sesame-integration")
            }
        }

        /**
         * A pro user's refusal marks the permission as seen; a non-pro user's marks the promotion
         * dismissed, and the matching card is re-shown so the controller can drop it.
         */
        private inner class ToggleAction : (SimpleDialogSheet, View?) -> Unit {
            override fun invoke(dialog: SimpleDialogSheet, view: View?) {
                if (enabled) {
                    savePermissionSeenValue(true)
                    showPermissionPromptNow()
                } else {
                    savePromotionDismissed(true)
                    showProPromotion()
                }
            }
        }
    }
}
