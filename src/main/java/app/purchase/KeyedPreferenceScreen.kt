/*
 * Base for a settings screen tied to a key that listens to the host's shared preferences from
 * construction until onDestroy and owns a tree of child screens looked up by key. Subclasses
 * supply title and buildItem, and may override createSetting, onResume and
 * onSharedPreferenceChanged. Every Pro gate here ends in showProDialog, which runs the callback
 * for Pro users and shows a sheet for everyone else. requestRefresh acts on the live activities in
 * the host's stack.
 */
package app.purchase

import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.SettingsViewModelOwner
import dralalio.launcher.ui.BaseActivity
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

abstract class KeyedPreferenceScreen(
    protected val host: LauncherRoot,
    protected val key: String,
) : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Defaults to no children; onDestroy and findChild walk only what a subclass puts here.
     */
    open val children: List<KeyedPreferenceScreen> = CollectionUtils.emptyList()
    protected val context = host.context
    protected val prefs = host.prefs
    protected val saveStore = host.remoteConfig

    /**
     * Read once at construction; a null from the remote config counts as true.
     */
    private val valueCentricDescriptions =
        saveStore.getBoolean("value_centric_descriptions") ?: true

    protected val isValueCentric: Boolean get() = valueCentricDescriptions

    protected fun isPro() = host.navigator.snapshot.isPro

    // Runs onPro for pro users; otherwise shows a dialog and returns false.
    private fun showProDialog(
        @StringRes titleRes: Int,
        @DrawableRes iconRes: Int,
        onPro: () -> Unit,
        @StringRes messageRes: Int = 0,
    ): Boolean {
        // Pro users skip the sheet entirely, and the true result lets a switch change.
        if (isPro()) { onPro(); return true }
        host.dialogManager.showSheet {
            setTitleRes(titleRes)
            addFeatureToggle(host.navigator)
            // Zero means "none" for both icon and message, so those setters are skipped.
            if (iconRes != 0) {
                setIconRes(iconRes)
            }
            if (messageRes != 0) setMessageRes(messageRes)
            setDismissOnTouchEnabled(false)
        }
        return false
    }

    init {
        // Registered for the whole life of the object, so every instance needs a matching
        // onDestroy call to unregister.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    abstract fun buildItem(builder: PreferenceScreen.Builder): PreferenceScreen

    open fun onResume() {}

    open fun onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        // Children are torn down after this screen has unregistered, depth first.
        children.forEach { it.onDestroy() }
    }

    /**
     * Ignores every change unless a subclass overrides it.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}

    /**
     * Searches direct children only and returns the first key match, or null.
     */
    fun findChild(key: String): KeyedPreferenceScreen? =
        children.find { it.key == key }

    protected fun requestRefresh() {
        // Cleared references are skipped; SettingsActivity is matched before BaseActivity, so an
        // activity that is both is only finished.
        host.activityStack.forEach { ref ->
            val activity = ref.get() ?: return@forEach
            when (activity) {
                is SettingsActivity -> activity.finish()
                is BaseActivity -> activity.interceptBackPress()
            }
        }
    }

    abstract val title: String?

    private object NoOpCallback : () -> Unit { override fun invoke() {} }
    /**
     * Behaves like NoOpCallback; used as the default callback for the click gates.
     */
    private object NoOpAction: () -> Unit { override fun invoke() {}}

    /**
     * Builds a plain SettingsScreen unless overridden.
     */
    open fun createSetting(owner: SettingsViewModelOwner, parentEntry: SettingsScreen.ChildEntry): SettingsScreen = SettingsScreen(owner, parentEntry)

    fun Preference.checkForProOnClick(
        @StringRes titleRes: Int,
        @DrawableRes iconRes: Int = 0,
        onPro: () -> Unit = NoOpAction,
    ) {
        // The click listener returns false whether or not the user is Pro.
        setOnClickListener { _, _ ->
            showProDialog(titleRes, iconRes, onPro); false
        }
    }

    fun TwoStatePreference.onCheckedChangeRequirePro(
        @StringRes titleRes: Int,
        @DrawableRes iconRes: Int = 0,
        onPro: () -> Unit = NoOpCallback,
    ) {
        // Replaces any listener already set on this switch.
        checkedChangeListener = object : TwoStatePreference.OnCheckedChangeListener {
            override fun onCheckedChanged(
                preference: TwoStatePreference,
                holder: PreferencesAdapter.ViewHolder?,
                checked: Boolean,
            ): Boolean = showProDialog(titleRes, iconRes, onPro)
        }
    }

    /**
     * Puts a Pro gate on [preference]: a switch only changes for Pro users, a row only runs
     * [callback] for them; everyone else gets the Pro sheet with [titleRes] and [messageRes].
     */
    fun attachTo(
        preference: Preference,
        @StringRes titleRes: Int,
        @StringRes messageRes: Int = 0,
        callback: (() -> Unit)? = NoOpAction,
    ) {
        // A null callback becomes a no-op, so showProDialog always gets a function.
        val onPro = callback ?: NoOpCallback
        // Switches are gated on check changes, other rows on clicks; neither shows an icon.
        if (preference is TwoStatePreference) {
            preference.checkedChangeListener = object : TwoStatePreference.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    preference: TwoStatePreference,
                    holder: PreferencesAdapter.ViewHolder?,
                    checked: Boolean,
                ): Boolean = showProDialog(titleRes, 0, onPro, messageRes)
            }
        } else {
            preference.setOnClickListener { _, _ ->
                showProDialog(titleRes, 0, onPro, messageRes); false
            }
        }
    }

    /** The Pro gate of [attachTo] on this row. */
    fun Preference.attachInfo(@StringRes titleRes: Int, @StringRes messageRes: Int = 0) {
        // Keeps the default no-op callback, so Pro users just see nothing happen.
        attachTo(this, titleRes, messageRes)
    }
}
