/*
 * Starts the Google search app in one of three modes: voice command, text assist, or its main
 * search activity. Each method builds an intent bound to that app's package or component, starts
 * it, and handles failure the same way. A missing or rejected target shows an app-not-available
 * message, and any other exception is reported as an unknown error. The object holds no state, so
 * the calls can come in any order.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.purchase.ActivityStarter
import app.purchase.ErrorLogger

object GoogleSearchLauncher {

    private val PACKAGE_GOOGLE_SEARCH = "com.google.android.googlequicksearchbox"
    /**
     * The activity class name is the package name plus ".SearchActivity", so both names change
     * together with the package constant.
     */
    private val CLASS_SEARCH_ACTIVITY = PACKAGE_GOOGLE_SEARCH + ".SearchActivity"
    private val ACTION_GOOGLE_VOICE_SEARCH = "android.intent.action.VOICE_COMMAND"
    private val ACTION_TEXT_ASSIST = PACKAGE_GOOGLE_SEARCH + ".TEXT_ASSIST"

    /**
     * Launches Google search app to voice search
     */
    fun launchVoiceSearch(context: Context) {
        try {
            // setPackage limits resolution to the search app, so if that app is absent the start
            // throws ActivityNotFoundException instead of opening another voice handler.
            val i = Intent(ACTION_GOOGLE_VOICE_SEARCH)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .setPackage(PACKAGE_GOOGLE_SEARCH)
            ActivityStarter.startActivity(context, i, null)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorLogger.reportUnknownError(context, e)
        }

    }

    /**
     * Launches Google search app to text assist
     */
    @SuppressLint("WrongConstant")
    fun launchTextAssist(context: Context) {
        try {
            val i = Intent(ACTION_TEXT_ASSIST)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .setPackage(PACKAGE_GOOGLE_SEARCH)
            // Unlike the other launchers, this one starts directly on the context and passes
            // activity options from ViewUtils.
            context.startActivity(i, ViewUtils.makeActivityOptions(context))
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorLogger.reportUnknownError(context, e)
        }

    }

    /**
     * Launches Google search app
     */
    fun launchSearchActivity(context: Context) {
        // The explicit component names the exact activity, so if that class is gone the start
        // throws and the user sees the not-available message.
        val searchActivityComponent = ComponentName(PACKAGE_GOOGLE_SEARCH, CLASS_SEARCH_ACTIVITY)
        try {
            val i = Intent(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(searchActivityComponent)
            ActivityStarter.startActivity(context, i, null)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorLogger.reportUnknownError(context, e)
        }

    }
}
