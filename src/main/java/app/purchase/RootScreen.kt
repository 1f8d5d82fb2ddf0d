/*
 * Builds the top-level settings screen. Its title marks free users, and it holds the features and
 * appearance sections, an optional usage stats entry, the pro entry, help, and then the remaining
 * two sections. buildItem returns the built screen and also adds it to the given parent builder.
 * createRootScreen calls it with a fresh root builder.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.settings.SettingsViewModelOwner
import dralalio.launcher.util.UrlOpener
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import purchase.Feature

class RootScreen(launcher: LauncherRoot) : KeyedPreferenceScreen(launcher, "KEY_SCREEN_ROOT") {
    private val featuresSection = FeaturesScreen(launcher)
    private val appearanceSection = LookSettingsScreen(launcher)
    private val gesturesSection = CommunityPreferenceScreen(launcher)
    private val aboutSection = AdvancedScreen(launcher)
    /**
     * Returned as children, so these four sections are this screen's nested screens in this order.
     */
    private val sections =
        listOf<KeyedPreferenceScreen>(
            featuresSection,
            appearanceSection,
            gesturesSection,
            aboutSection
        )

    override val title: String?
        get() = null

    override val children: List<KeyedPreferenceScreen> get() = sections

    override fun createSetting(owner: SettingsViewModelOwner, parentEntry: SettingsScreen.ChildEntry) =
        SettingsScreen(owner, parentEntry, hideLogo = false)

    override fun buildItem(parent: PreferenceScreen.Builder): PreferenceScreen {
        val builder = PreferenceScreen.Builder(parent, key)
        val prefTitle = context.getString(R.string.pref_title)
        // isPro is read from the navigator snapshot when the item is built. Free users get the
        // free version name joined to the title through the concatenation_newline string.
        builder.title = if (!host.navigator.snapshot.isPro) {
            context.concat(R.string.concatenation_newline, firstRes = R.string.free_version_name, second = prefTitle)
        } else {
            prefTitle
        }
        builder.isEnabled = true

        // Each section adds its own item to builder, so the call order sets the on-screen order of
        // entries.
        featuresSection.buildItem(builder)
        appearanceSection.buildItem(builder)

        // Only shown to users whose first start was before the end of 2020
        if (prefs.getLong("dralalio.launcher.key.FIRST_START_TIME", System.currentTimeMillis()) < 1609459199000L && saveStore.getValue("show_yearly_usage_stats") != false) {
            builder.addPreferenceItem(Preference("KEY_USAGE_STATS").apply {
                summary = context.getString(R.string.pref_yearly_usage_stats, 2020)
                iconRes = R.drawable.ic_fireworks_24dp
                setOnClickListener { _, _ ->
                    UsageStatsDialogFactory(
                        host
                    ).showUsageStatsDialog()
                    false
                }
            })
        }

        builder.addPreferenceItem(Preference("KEY_NIAGARA_PRO").apply {
            // Title, summary and click action all come from one button object for the settings
            // feature, so they stay consistent.
            val proButton = host.navigator.createButton(true, Feature.SETTINGS)
            title = proButton.title
            summary = proButton.message
            iconRes = R.drawable.ic_niagara_outlined_with_spark
            setOnClickListener { _, holder ->
                proButton.action(holder.itemView)
                false
            }
        })

        builder.addPreferenceItem(Preference("KEY_HELP").apply {
            titleRes = R.string.pref_category_help
            iconRes = R.drawable.ic_help_24dp
            setOnClickListener { _, _ ->
                host.eventLogger.logEvent("pref_help")
                UrlOpener.openCustomTab(context, "https://help.launcher.example")
                false
            }
        })

        gesturesSection.buildItem(builder)
        aboutSection.buildItem(builder)

        // The finished screen is also added to parent, so callers receive it already attached.
        return builder.build().also {
            parent.addPreferenceItem(it)
        }
    }

    /**
     * Builds from this screen's context with no parent and sets the result as the new view
     * holder's child.
     */
    fun createRootScreen() = PreferenceViewHolder().apply {
        setChild(buildItem(PreferenceScreen.Builder(this@RootScreen.context)))
    }

    companion object
}
