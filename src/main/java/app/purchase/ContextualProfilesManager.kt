/*
 * Keeps contextual profiles in the launcher's database and links them to automation apps through
 * the Locale plug-in bundle format. Three app listeners show the home list's profiles section when
 * Tasker, Automate or MacroDroid is enabled, and hide it once none is. An edit goes from
 * handleTaskerEditIntent through TaskerEditIntent.fromIntent to editProfile on the IO dispatcher,
 * which finds or stores the profile and its resolved apps. It ends with a LocaleEditResult on the
 * home screen's observers. fireProfile later sets or clears the profile's flag and updates its
 * entry in the section; each profile's apps are stored as type 2 items keyed by the profile id.
 */
package app.purchase

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.os.UserManager
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class ContextualProfilesManager(private val container: LauncherRoot) {
    /**
     * Both abort events and edit results for the plug-in flow go out on this home screen's
     * observers.
     */
    private val taskerBus = container.homeScreen

    fun getContainer(): LauncherRoot = container

    private val store = container.database.changeNotifier()

    /**
     * No lookup happens here. A string that parses as a UUID always gets a new profile row under
     * that uuid, and any other string, such as "abc", gets a profile with a random UUID, so
     * callers must read the uuid back from the result.
     */
    fun findOrCreateProfile(uuid: String): ContextualProfile {
        return try {
            UUID.fromString(uuid)
            createProfile(uuid)
        } catch (error: IllegalArgumentException) {
            createRandomProfile()
        }
    }

    private val taskerApp = object : AppManager.AppListener("net.dinglisch.android.taskerm") {
        override fun enable() {
            super.enable()

            container.homeScreen.getContextualPanel().getProfilesSection()
                .show()
        }

        override fun disable() {
            super.disable()

            // The section is hidden only when hasAutomationApp finds no listener enabled, so
            // removing Tasker while MacroDroid is still enabled keeps it visible.
            if (!hasAutomationApp()) {
                container.homeScreen.getContextualPanel().getProfilesSection()
                    .hide()
            }
        }
    }

    private val automateApp = object : AppManager.AppListener("com.llamalab.automate") {
        override fun enable() {
            super.enable()

            container.homeScreen.getContextualPanel().getProfilesSection()
                .show()
        }

        override fun disable() {
            super.disable()

            if (!hasAutomationApp()) {
                container.homeScreen.getContextualPanel().getProfilesSection()
                    .hide()
            }
        }
    }

    private val macroDroidApp = object : AppManager.AppListener("com.arlosoft.macrodroid") {
        override fun enable() {
            super.enable()

            container.homeScreen.getContextualPanel().getProfilesSection()
                .show()
        }

        override fun disable() {
            super.disable()
            if (!hasAutomationApp()) {
                container.homeScreen.getContextualPanel().getProfilesSection()
                    .hide()
            }
        }
    }

    // Registered after the listeners above have been initialized
    init {
        container.appManager
            .addAppInstalledListener(taskerApp)
        container.appManager
            .addAppInstalledListener(automateApp)
        container.appManager
            .addAppInstalledListener(macroDroidApp)
    }

    private fun createProfile(uuid: String): ContextualProfile {
        val profile = ContextualProfile(
            0,
            uuid,
            0,
            System.currentTimeMillis(),
            0L
        )
        val id = store.insertProfile(profile)
        // The row is inserted with id 0 and the id the store returns is written back, narrowed
        // from Long to Int, so later item lookups use the stored id.
        profile.id = id.toInt()
        return profile
    }

    /**
     * Each early exit of handleTaskerEditIntent calls this after its toast.
     */
    private fun reportError() {
        taskerBus.observers
            .emit(TaskerEditAbortedEvent())
    }

    fun saveProfile(profile: ContextualProfile) {
        container.homeScreen.getContextualPanel().getProfilesSection()
            .onProfileChanged(profile)
        // The entry leaves the section first, then the items keyed by profile.id are deleted, and
        // finally the profile row is deleted by uuid.
        val scope = profile.id
        store.deleteItemsByIdAndType(scope, 2)
        store.deleteProfileByUuid(
            profile.uuid
        )
    }

    fun findProfile(uuid: String): ContextualProfile? {
        return store.getProfileByUuid(uuid)
    }

    fun createRandomProfile(): ContextualProfile {
        val uuid = UUID.randomUUID().toString()
        return createProfile(uuid)
    }

    fun saveComponents(profile: ContextualProfile, components: List<AppInfoShortcut>) {
        val scope = profile.id
        // Stores components as the profile's type 2 item list, in the given order.
        store.updateItems(scope, 2, components)
    }

    fun hasAutomationApp(): Boolean {
        // The disable handlers and handleTaskerEditIntent both rely on this check across all three
        // listeners.
        return taskerApp.enabled || automateApp.enabled || macroDroidApp.enabled
    }

    /** The contextual section is available while an automation app is installed. */
    val isReady: Boolean
        get() = hasAutomationApp()

    /**
     * The feed of the profile [profileId] (feed type 2, as [saveComponents] writes it), with its
     * stored items in their order.
     */
    fun createFeed(profileId: Int): FeedData =
        FeedData(container.actionMenu, container, profileId, 2,
            container.launcherModel.toItems(store.getItemsByIdAndType(profileId, 2)))

    /**
     * Lookups use the current user's serial number. A component with no database id, or one whose
     * id getPageLocked maps to null, is dropped, so three components with one unknown give two
     * shortcuts.
     */
    fun resolveComponents(components: List<ComponentName>): List<AppInfoShortcut> {
        val user = container.context.getSystemService(UserManager::class.java).getSerialNumberForUser(Process.myUserHandle())

        return components
            .mapNotNull {
                val id = container.database.launcherDao()
                    .getIdByKeys(it.packageName, it.className, user)

                id?.let {
                    container.launcherModel.getPageLocked(
                        it
                    )
                }
            }
    }

    class TaskerEditIntent(
        private val uuid: String,
        private val enable: Boolean,
        private val components: List<ComponentName>
    ) {
        fun getUuid(): String = uuid

        fun isEnabled(): Boolean = enable

        fun getComponents(): List<ComponentName> = components

        companion object {
            fun fromIntent(intent: Intent): TaskerEditIntent? {
                // Returns null unless the extras hold the Locale bundle with a uuid string and an
                // enable key. Components are optional, and entries that
                // ComponentName.unflattenFromString cannot parse are skipped.
                val extras = intent.extras ?: return null
                val bundle = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE") ?: return null
                val uuid = bundle.getString("uuid") ?: return null

                // getBoolean reads a missing key as false, so without this check a bundle lacking
                // enable would count as a disable request.
                if (!bundle.containsKey("enable"))
                    return null

                val enable = bundle.getBoolean("enable")

                val components = bundle.getStringArrayList("components")
                    ?.mapNotNull {
                        ComponentName.unflattenFromString(it)
                    }
                    ?: listOf()

                return TaskerEditIntent(uuid, enable, components)
            }
        }
    }

    fun handleTaskerEditIntent(activity: HomeActivity) {
        val intent = activity.intent

        // The direction comes from the activity class the intent targets, not from the bundle.
        val enable = when (intent.component?.className) {
            "dralalio.launcher.contextual.tasker.EnableProfileEditActivity" -> true
            "dralalio.launcher.contextual.tasker.DisableProfileEditActivity" -> false
            else -> {
                Toast.makeText(activity, R.string.toast_invalid_tasker_intent, Toast.LENGTH_SHORT)
                    .show()
                reportError()
                return
            }
        }

        if (!hasAutomationApp()) {
            Toast.makeText(activity, R.string.toast_no_tasker, Toast.LENGTH_SHORT)
                .show()
            reportError()
            return
        }

        // The checks run in this order: a known target, then an enabled automation app, then pro
        // status.
        if (!container.textRenderer.isPro) {
            Toast.makeText(
                activity,
                activity.getString(R.string.purchase_pro_required),
                Toast.LENGTH_SHORT
            ).show()
            reportError()
            return
        }

        val intentParams = TaskerEditIntent.fromIntent(intent)

        // A bundle that asks for the opposite of the launching activity throws
        // IllegalArgumentException. A missing or unreadable bundle passes this check, but the
        // coroutine then returns without emitting anything.
        require(intentParams == null || intentParams.isEnabled() == enable) { "State mismatch" }

        activity.lifecycleScope.launch {
            val params = intentParams ?: return@launch
            val (profile, items) = withContext(Dispatchers.IO) { editProfile(params) }
            // The edit ends with the plug-in's result: the bundle under the profile's uuid, and the
            // profile's apps as its blurb.
            val bundle = Bundle(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"))
            // Overwriting uuid matters when editProfile replaced an unparseable uuid with a random
            // one, so a later fire finds the stored profile.
            bundle.putString("uuid", profile.uuid)
            taskerBus.observers.emit(LocaleEditResult(summarizeNames(items), bundle))
        }
    }

    /** The profile of an edit's bundle with the apps of its feed; runs off the main thread. */
    fun editProfile(params: TaskerEditIntent): Pair<ContextualProfile, List<AppInfo>> {
        // An existing profile is returned as stored; the components in params are resolved and
        // saved only when the uuid has no profile yet.
        val profile = findProfile(params.getUuid())
            ?: findOrCreateProfile(params.getUuid())
                .also {
                    saveComponents(it, resolveComponents(params.getComponents()))
                }
        return profile to container.launcherModel
            .toItems(store.getItemsByIdAndType(profile.id, 2))
    }

    /**
     * The plug-in's fire action (Locale FIRE_SETTING with an edit's bundle): the profile of the
     * bundle's uuid is switched on or off (flag 1, which the active profiles carry), and the home
     * list shows or drops its apps.
     */
    suspend fun fireProfile(params: TaskerEditIntent) {
        // An unknown uuid ends the call with nothing stored and the section unchanged.
        val profile = withContext(Dispatchers.IO) {
            findProfile(params.getUuid())?.also {
                // Only bit 1 changes: flags 6 becomes 7 when enabling, and 7 becomes 6 when
                // disabling.
                it.flags = if (params.isEnabled()) it.flags or 1 else it.flags and 1.inv()
                it.lastTriggerTime = System.currentTimeMillis()
                store.insertProfile(it)
            }
        } ?: return
        val section = container.homeScreen.getContextualPanel().getProfilesSection()
        if (params.isEnabled()) {
            // The feed is built on the IO dispatcher before the entry is shown.
            section.showEntry(profile, withContext(Dispatchers.IO) { createFeed(profile.id) })
        } else {
            section.removeEntry(profile)
        }
    }

    companion object {
        /**
         * At most three titles are joined with the default ", " separator, followed by the
         * remaining count. Five items A to E give "A, B, C + 2", while two items give more = -1
         * and just "A, B".
         */
        fun summarizeNames(items: List<ItemInfo>, more: Int = items.size - 3): String {
            val names = items
                .asSequence()
                .take(3)
                .joinToString { item ->
                    item.getTitle()
                }
            return if (more > 0) "$names + $more" else names
        }
    }
}

// The home list's contextual section (its ShortcutHsiProvider), under the names the calls above use.
private fun HomeScreenController.getContextualPanel(): HomeScreen = swipeController

private fun HomeScreen.getProfilesSection(): ShortcutHsiProvider = shortcutHsiProvider

/**
 * The listeners' show and hide call the provider's initialize and reset.
 */
private fun ShortcutHsiProvider.show() = initialize()

private fun ShortcutHsiProvider.hide() = reset()

/** The profile's rows leave the section; saveProfile then deletes the profile and its items. */
private fun ShortcutHsiProvider.onProfileChanged(profile: ContextualProfile) = removeEntry(profile)
