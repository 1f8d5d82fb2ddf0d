package dralalio.launcher.util

import android.content.Context

/**
 * The floating button while its feature is off: it is the Google button (HomeScreen shows the
 * Google icon then). A tap opens the Google search app, a long press its voice search and an
 * upward swipe its text assist.
 */
object FabFallback {

    fun onTap(context: Context) = GoogleSearchLauncher.launchSearchActivity(context)

    fun onLongPress(context: Context) = GoogleSearchLauncher.launchVoiceSearch(context)

    fun onSwipe(context: Context) = GoogleSearchLauncher.launchTextAssist(context)
}
