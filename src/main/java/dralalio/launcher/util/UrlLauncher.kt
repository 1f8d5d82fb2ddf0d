/*
 * Opens web links either as a plain view intent or in a Custom Tab. The URL, resource-id and
 * no-view overloads all funnel into openUrl(context, url, view). That call uses the view's screen
 * bounds and launch options, or default options when there is no view. A missing handler app in
 * either path shows ErrorHandler2's not-available message.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.browser.customtabs.CustomTabsIntent
import app.purchase.getScreenBounds
import common.ColorUtils
import app.purchase.ErrorHandler2
import common.logError
import common.withNewTaskFlags

import dralalio.launcher.R

object UrlLauncher {

    @JvmStatic
    val instance: UrlLauncher
        get() = this

    private fun createViewIntent(url: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    fun openUrl(context: Context, url: String, viewOrNull: View?) {
        val intent = createViewIntent(url)
        intent.withNewTaskFlags()
        // Source bounds come from the view only when one is passed; otherwise they stay null.
        intent.sourceBounds = if (viewOrNull == null) null else viewOrNull.getScreenBounds()

        // Falls back to the default launch options when none can be built from the view
        val options: Bundle = ViewUtils.getViewOptions(viewOrNull)
            ?: ViewUtils.getDefaultOptions(context)
        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorHandler2.showAppNotAvailable(context)
        } catch (e: java.lang.Exception) {
            ErrorHandler2.reportUnknownError(context, e)
        }
    }

    fun openUrlFromResource(context: Context, stringRes: Int, view: View?) {
        openUrl(context, context.getString(stringRes), view)
    }

    /**
     * Same as openUrlFromResource: the resource id is resolved with getString before opening.
     */
    fun openUrl(context: Context, stringRes: Int, view: View?) = openUrlFromResource(context, stringRes, view)

    fun launch(context: Context, url: String) = openUrl(context, url, null)

    fun openCustomTab(context: Context, url: String) {
        val builder = CustomTabsIntent.Builder()
        builder.setStartAnimations(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
        builder.setExitAnimations(context, R.anim.slide_in_top, R.anim.slide_out_bottom)
        builder.setToolbarColor(ColorUtils.getColor(context, R.color.niagara_dark_blue))
        builder.setSecondaryToolbarColor(ColorUtils.getColor(context, R.color.niagara_dark_blue_variant_dark))
        builder.addDefaultShareMenuItem()
        val customTabsIntent = builder.build()
        customTabsIntent.intent.withNewTaskFlags(false)

        try {
            customTabsIntent.launchUrl(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            ErrorHandler2.showAppNotAvailable(context)
        } catch (e: java.lang.Exception) {
            e.logError(context)
        }
    }
}
