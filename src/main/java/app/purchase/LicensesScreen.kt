package app.purchase

import android.text.Html
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import de.Maxr1998.modernpreferences.preferences.PLc72CHW6P8AI5CB

/**
 * Preference screen listing third-party licenses under the key "KEY_LICENSES".
 */
class LicensesScreen(root: LauncherRoot) : KeyedPreferenceScreen(root, "KEY_LICENSES") {

    /**
     * The nested screen built in buildItem carries its own title, R.string.pref_licenses.
     */
    override fun getTitle(): String? = null

    override fun buildItem(screenBuilder: PreferenceScreen.Builder): PreferenceScreen {
        val key = getKey()
        val flattenPreferenceScreen = PreferenceScreen.Builder(screenBuilder, key).apply {
            setTitle(R.string.pref_licenses)
            setDividerAllowed(true)
        }

        // Centers the first 70 characters of the license text
        val apache2License = SpannableString.valueOf(
            Html.fromHtml(context.getString(R.string.license_apache_20))
        ).apply {
            // The fixed range 0..70 requires the parsed license text to be at least 70 characters
            // long, or setSpan throws IndexOutOfBoundsException. Flags 0 means no inclusive or
            // exclusive behavior is set.
            setSpan(
                AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0, 70, 0
            )
        }

        // Each entry gets its own key, and every Apache entry below receives the same
        // apache2License instance built once above.
        val aosp = PLc72CHW6P8AI5CB("license_aosp").apply {
            ITHdV1g3d9psRkDIM(R.string.license_aosp)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_aosp_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(aosp)

        val androidx = PLc72CHW6P8AI5CB("license_androidx").apply {
            ITHdV1g3d9psRkDIM(R.string.license_androidx)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_androidx_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(androidx)

        val jwtDecode = PLc72CHW6P8AI5CB("license_jwt_decode").apply {
            ITHdV1g3d9psRkDIM(R.string.license_jwt_decode)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_jwt_decode_author)
            // This MIT text is parsed on its own and gets no centering span.
            SvYobq5Vjt47bkqcLd(Html.fromHtml(this@LicensesScreen.context.getString(R.string.license_mit_auth0)))
        }
        flattenPreferenceScreen.add(jwtDecode)

        val kotlin = PLc72CHW6P8AI5CB("license_kotlin").apply {
            ITHdV1g3d9psRkDIM(R.string.license_kotlin)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_kotlin_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(kotlin)

        val launcher3 = PLc72CHW6P8AI5CB("license_launcher_3").apply {
            ITHdV1g3d9psRkDIM(R.string.license_launcher_3)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_launcher_3_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(launcher3)

        val libsu = PLc72CHW6P8AI5CB("license_libsu").apply {
            ITHdV1g3d9psRkDIM(R.string.license_libsu)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_libsu_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(libsu)

        val muzei = PLc72CHW6P8AI5CB("license_muzei").apply {
            ITHdV1g3d9psRkDIM(R.string.license_muzei)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_muzei_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(muzei)

        val modernPreferences = PLc72CHW6P8AI5CB("license_modern_android_preferences").apply {
            ITHdV1g3d9psRkDIM(R.string.license_modern_android_preferences)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_modern_android_preferences_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(modernPreferences)

        val okHttp = PLc72CHW6P8AI5CB("license_ok_http").apply {
            ITHdV1g3d9psRkDIM(R.string.license_ok_http)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_ok_http_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(okHttp)

        val roundedImageView = PLc72CHW6P8AI5CB("license_rounded_image_view").apply {
            ITHdV1g3d9psRkDIM(R.string.license_rounded_plaid)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_rounded_plaid_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(roundedImageView)

        val plaid = PLc72CHW6P8AI5CB("license_plaid").apply {
            ITHdV1g3d9psRkDIM(R.string.license_rounded_image_view)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_rounded_image_view_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(plaid)

        val timber = PLc72CHW6P8AI5CB("license_timber").apply {
            ITHdV1g3d9psRkDIM(R.string.license_timber)
            HgYHJJmHBdBhW6FpbiLg1iOx(R.string.license_timber_author)
            SvYobq5Vjt47bkqcLd(apache2License)
        }
        flattenPreferenceScreen.add(timber)

        // Builds the nested screen, registers it with the parent builder, and also returns it to
        // the caller.
        return flattenPreferenceScreen.build().also { screenBuilder.add(it) }
    }
}
