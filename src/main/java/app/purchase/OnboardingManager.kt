/*
 * Tracks which onboarding cards are done in one Long bitmask kept in shared preferences, and acts
 * as the provider of those cards on the launcher's event bus. A set bit marks a card as done:
 * isFeaturePending reports a card only while its bit is clear, and createDialog builds each card's
 * text, icon and click action. Clicks and applyHomeSettings change bits through updateFlagState,
 * which saves each change at once and posts some cards again. registerObservers posts every card
 * unless all of the 0xF8 bits are set.
 */
package app.purchase

import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.DelegatingAction
import dralalio.launcher.util.SwitchCaseException

class OnboardingManager(
    private val app: LauncherScreen,
    private val features: PurchaseModel
)
    : OnboardingProvider
{
    private val prefs = app.prefs
    private val eventBus = app.getEventBus()

    // Starts from 952, which has bits 8, 16, 32, 128, 256 and 512 set and 64 clear, so with no
    // stored value only the bundle card is pending; under analytics opt-out the stored mask is
    // ignored. It is declared before init because initializers run in order and registerObservers
    // reads flags.
    private var flags = when {
        FeatureFlags.isAnalyticsOptOut() -> 952L
        else -> prefs.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 952L)
    }

    // Posts the cards at construction, using the flags just loaded.
    init {
        registerObservers()
    }

    // Nothing to post once every onboarding dialog flag (0xF8) is set
    private fun registerObservers() {
        if ((flags and 0xF8L) == 0xF8L) {
            return
        }

        // Otherwise all seven features are posted with this manager as provider, whether or not
        // each one is pending.
        eventBus.post(OnboardingFeature.LEFT_ALPHABET_ONBOARDING, this)
        eventBus.post(OnboardingFeature.HIDE_APPS_ONBOARDING, this)
        eventBus.post(OnboardingFeature.NOTIFICATION_ONBOARDING, this)
        eventBus.post(OnboardingFeature.ONBOARDING_BUNDLE, this)
        eventBus.post(OnboardingFeature.SEARCH_GESTURE_CHANGED, this)
        eventBus.post(OnboardingFeature.FAMILIARIZE_ONBOARDING, this)
        eventBus.post(OnboardingFeature.SETTINGS_ONBOARDING, this)
    }

    // Sets or clears the given bits and returns early when they already match, so nothing is
    // written or posted. With flags 952, updateFlagState(8, false) finds bit 8 set, makes flags
    // 944, saves it and posts the hide-apps card.
    private fun updateFlagState(feature: Long, enabled: Boolean) {
        if (((feature and flags) == feature) == enabled) {
            return
        }

        flags = when {
            enabled         -> flags or feature
            else            -> flags and feature.inv()
        }

        prefs.edit {
            putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags)
        }

        // Only a change to 16 (notification) or 8 (hide apps) posts its card here; other bits wait
        // for a later registerObservers call.
        when (feature) {
            16L -> {
                eventBus.post(OnboardingFeature.NOTIFICATION_ONBOARDING, this)
            }
            8L -> {
                eventBus.post(OnboardingFeature.HIDE_APPS_ONBOARDING, this)
            }
        }
    }

    // Maps each of the seven features to its card; any other type throws SwitchCaseException.
    override fun createDialog(
        type: OnboardingFeature,
        builder: DialogChoiceItem.ItemBuilder
    ): DialogChoiceItem {
        return when (type) {
            OnboardingFeature.HIDE_APPS_ONBOARDING -> {
                DialogChoiceItem(
                    builder,
                    R.string.hide_apps_optimize_app_list,
                    user = R.string.button_sure,
                    extras = R.drawable.ic_clean_up_24dp,
                    clickListener = { _, _ ->
                        builder.context.homeScreen.pushScreen(HiddenAppsSettings(builder.context))
                    }
                )
            }
            OnboardingFeature.NOTIFICATION_ONBOARDING -> {
                DialogChoiceItem(
                    builder,
                    R.string.notification_onboarding_title,
                    user = R.string.button_enable,
                    extras = R.drawable.ic_message_24dp,
                    clickListener = NotificationOnboardingAction(builder)
                )
            }
            // The click opens the alphabet dialog through LeftAlphabetDialogFactory, then sets bit
            // 32 so this card is no longer pending.
            OnboardingFeature.LEFT_ALPHABET_ONBOARDING -> {
                DialogChoiceItem(
                    builder,
                    R.string.left_alphabet_onboarding_message,
                    user = R.string.button_okay,
                    extras = R.drawable.ic_arrow_back_24dp,
                    clickListener = { _, _ ->
                        app.dialogManager.setDialog(
                            DelegatingAction(
                                LeftAlphabetDialogFactory
                            )
                        )
                        addFlag(32L)
                    }
                )
            }
            // The click marks the bundle card done, logs the event, then reopens other cards. It
            // uses 824 when the full bundle is on; otherwise it uses the remote
            // onboarding_bundle_flags value, or 56 when that is null.
            OnboardingFeature.ONBOARDING_BUNDLE -> {
                DialogChoiceItem(
                    builder,
                    R.string.onboarding_bundle,
                    user = R.string.button_show_me_how,
                    extras = R.drawable.ic_light_bulb_24dp,
                    clickListener = { _, _ ->
                        addFlag(64L)

                        app.eventLogger.logEvent("onboarding_open_bundle")

                        val bundleFlags = when {
                            FeatureFlags.isFullBundle() -> 824L
                            else ->
                                app.remoteConfig
                                    .getLong("onboarding_bundle_flags") ?:
                                        56L
                        }
                        // Clear each single-bit flag of the bundle (0x338) it contains, so those cards show again
                        var flag = 1L
                        while (flag <= 824L) {
                            // With bundleFlags 56, bits 8, 16 and 32 pass both tests and are
                            // cleared. Bits such as 64 or 128 lie outside 0x338 and are left as
                            // they are, and the loop stops once flag reaches 1024.
                            if ((flag and 0x338L) == flag) {
                                if ((flag and bundleFlags) == flag) {
                                    updateFlagState(flag, false)
                                }
                            }
                            flag = flag shl 1
                        }
                        registerObservers()
                    }
                )
            }
            // The click sets bit 128, then posts all cards again unless the 0xF8 bits are now all
            // set.
            OnboardingFeature.SEARCH_GESTURE_CHANGED -> {
                DialogChoiceItem(
                    builder,
                    R.string.pref_search_gesture_change_message,
                    user = R.string.button_great,
                    extras = R.drawable.ic_arrow_upward_24dp,
                    clickListener = { _, _ ->
                        addFlag(128L)
                        registerObservers()
                    }
                )
            }
            OnboardingFeature.FAMILIARIZE_ONBOARDING -> {
                DialogChoiceItem(
                    builder,
                    R.string.familiarize_onboarding_message,
                    user = R.string.button_alright,
                    extras = R.drawable.ic_trending_up_24dp,
                    clickListener = { _, _ ->
                        addFlag(256L)
                    }
                )
            }
            // The click opens the settings sheet through SettingsDialogFactory before setting bit
            // 512.
            OnboardingFeature.SETTINGS_ONBOARDING -> {
                DialogChoiceItem(
                    builder,
                    R.string.settings_onboarding_message,
                    user = R.string.button_great,
                    extras = R.drawable.settings_gear,
                    clickListener = { _, _ ->
                        app.dialogManager.setDialog(
                            DelegatingAction(
                                SettingsDialogFactory
                            )
                        )
                        addFlag(512L)
                    }
                )
            }
            else -> throw SwitchCaseException(type)
        }
    }

    // Marks a card done; this does nothing when the bit is already set.
    fun addFlag(flag: Long) {
        updateFlagState(flag, true)
    }

    // A card is pending while its bit is clear, and an odd mask also needs
    // features.snapshot.isEnabled(). Every mask that isFeaturePending passes is even, so there
    // only the bit matters.
    fun isPending(flag: Long): Boolean {
        val hidden = (flags and flag) == flag
        return !hidden && ((flag and 1L) == 0L || features.snapshot.isEnabled())
    }

    // Writes the current mask under the key that updateFlagState also uses, and each change made
    // through updateFlagState is already saved.
    fun saveFlags() {
        prefs.edit {
            putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags)
        }
    }

    // Each feature checks the same bit that its card's click sets; unknown types throw.
    override fun isFeaturePending(type: OnboardingFeature): Boolean {
        return when (type) {
            OnboardingFeature.HIDE_APPS_ONBOARDING -> isPending(8L)
            OnboardingFeature.NOTIFICATION_ONBOARDING -> isPending(16L)
            OnboardingFeature.LEFT_ALPHABET_ONBOARDING -> isPending(32L)
            OnboardingFeature.ONBOARDING_BUNDLE -> isPending(64L)
            OnboardingFeature.SEARCH_GESTURE_CHANGED -> isPending(128L)
            OnboardingFeature.SETTINGS_ONBOARDING -> isPending(512L)
            OnboardingFeature.FAMILIARIZE_ONBOARDING -> isPending(256L)
            else -> throw SwitchCaseException(type)
        }
    }

    // Aligns flags with the home setup. The search-gesture card (128) stays pending only while
    // HOME_SEARCH is on, the hide-apps card (8) counts as done once the blacklist is enabled, and
    // the left-alphabet card (32) is reopened. Bits 64, 16, 512 and 256 are marked done. Each step
    // saves on its own, and a change to 8 or 16 posts that card before the final
    // registerObservers.
    fun applyHomeSettings(root: LauncherRoot) {
        val search = prefs.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)
        updateFlagState(128L, !search)

        val hideApps = root.actionMenu.blacklist.isEnabled()
        updateFlagState(8L, hideApps)

        updateFlagState(32L, false)

        addFlag(64L)
        addFlag(16L)
        addFlag(512L)
        addFlag(256L)

        registerObservers()
    }

    /*
     * The root's onboarding bus under the names the providers and the home screen call on the
     * onboarding manager: every form of posting a card is the bus's post.
     */

    /** The cards posted and still open. */
    val pendingRequests: List<TutorialRequest>
        get() = eventBus.pendingRequests

    fun setListener(listener: OnboardingEventBus.Listener?) = eventBus.setListener(listener)

    fun request(feature: OnboardingFeature, provider: OnboardingProvider) = eventBus.post(feature, provider)

    fun register(feature: OnboardingFeature, provider: OnboardingProvider) = eventBus.post(feature, provider)

    fun subscribe(feature: OnboardingFeature, provider: OnboardingProvider) = eventBus.post(feature, provider)

    fun show(feature: OnboardingFeature, provider: OnboardingProvider) = eventBus.post(feature, provider)

    fun update(feature: OnboardingFeature, provider: OnboardingProvider) = eventBus.post(feature, provider)

    /** Posts the card again, so it is withdrawn once its provider no longer has it pending. */
    fun trigger(feature: OnboardingFeature, provider: OnboardingProvider) = eventBus.post(feature, provider)
}
