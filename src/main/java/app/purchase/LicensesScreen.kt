/*
 * Builds a nested preference screen that lists third-party libraries, each shown as an expandable
 * entry with a title, an author line as its summary and the full license text. buildItem opens a
 * child builder under the parent builder and adds one entry per library in display order. It then
 * builds the child screen and attaches the finished screen to the parent. All entries but one
 * share a single Apache 2.0 text that is parsed from HTML once; the exception gets MIT text.
 */
package app.purchase

import android.text.Html
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.ExpandableTextPreference

/**
 * The literal key goes to the superclass, and buildItem reads it back through this.key to identify
 * the child screen.
 */
class LicensesScreen(root: LauncherRoot) : KeyedPreferenceScreen(root, "KEY_LICENSES") {

    /**
     * Returns no title here; the child screen's heading is set through titleRes in buildItem
     * instead.
     */
    override val title: String? get() = null

    override fun buildItem(screenBuilder: PreferenceScreen.Builder): PreferenceScreen {
        val key = this.key
        // Builder(screenBuilder, key) starts a sub-screen tied to the parent builder. Nothing is
        // attached to the parent until the build at the end of the method.
        val flattenPreferenceScreen = PreferenceScreen.Builder(screenBuilder, key).apply {
            titleRes = R.string.pref_licenses
            setDividerAllowed(true)
        }

        // Centers the first 70 characters of the license text
        val apache2License = SpannableString.valueOf(
            Html.fromHtml(context.getString(R.string.license_apache_20))
        ).apply {
            // SpannableString.setSpan throws IndexOutOfBoundsException if the parsed text is
            // shorter than 70 characters, so the license string resource must stay at least that
            // long.
            setSpan(
                AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0, 70, 0
            )
        }

        // The same apache2License object is handed to several preferences. The span is set once
        // before any sharing, so every Apache entry shows the same centered opening.
        val aosp = ExpandableTextPreference("license_aosp").apply {
            titleRes = R.string.license_aosp
            summaryRes = R.string.license_aosp_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(aosp)

        val androidx = ExpandableTextPreference("license_androidx").apply {
            titleRes = R.string.license_androidx
            summaryRes = R.string.license_androidx_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(androidx)

        val jwtDecode = ExpandableTextPreference("license_jwt_decode").apply {
            titleRes = R.string.license_jwt_decode
            summaryRes = R.string.license_jwt_decode_author
            // This is the only entry whose text is parsed separately and carries no alignment
            // span.
            text = Html.fromHtml(this@LicensesScreen.context.getString(R.string.license_mit_auth0))
        }
        flattenPreferenceScreen.addPreferenceItem(jwtDecode)

        val kotlin = ExpandableTextPreference("license_kotlin").apply {
            titleRes = R.string.license_kotlin
            summaryRes = R.string.license_kotlin_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(kotlin)

        val launcher3 = ExpandableTextPreference("license_launcher_3").apply {
            titleRes = R.string.license_launcher_3
            summaryRes = R.string.license_launcher_3_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(launcher3)

        val libsu = ExpandableTextPreference("license_libsu").apply {
            titleRes = R.string.license_libsu
            summaryRes = R.string.license_libsu_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(libsu)

        val muzei = ExpandableTextPreference("license_muzei").apply {
            titleRes = R.string.license_muzei
            summaryRes = R.string.license_muzei_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(muzei)

        val modernPreferences = ExpandableTextPreference("license_modern_android_preferences").apply {
            titleRes = R.string.license_modern_android_preferences
            summaryRes = R.string.license_modern_android_preferences_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(modernPreferences)

        val okHttp = ExpandableTextPreference("license_ok_http").apply {
            titleRes = R.string.license_ok_http
            summaryRes = R.string.license_ok_http_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(okHttp)

        val roundedImageView = ExpandableTextPreference("license_rounded_image_view").apply {
            titleRes = R.string.license_rounded_image_view
            summaryRes = R.string.license_rounded_image_view_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(roundedImageView)

        val plaid = ExpandableTextPreference("license_plaid").apply {
            titleRes = R.string.license_rounded_plaid
            summaryRes = R.string.license_rounded_plaid_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(plaid)

        val timber = ExpandableTextPreference("license_timber").apply {
            titleRes = R.string.license_timber
            summaryRes = R.string.license_timber_author
            text = apache2License
        }
        flattenPreferenceScreen.addPreferenceItem(timber)

        // All entries must be added before build(). also attaches the built screen to the parent
        // builder and still returns that screen to the caller.
        return flattenPreferenceScreen.build().also { screenBuilder.addPreferenceItem(it) }
    }
}
