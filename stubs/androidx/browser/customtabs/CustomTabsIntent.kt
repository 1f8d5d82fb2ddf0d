/*
 * Stand-in for androidx.browser's CustomTabsIntent (androidx.browser:browser), which is not
 * available to this build. Only the members the app calls: a builder for an ACTION_VIEW intent
 * carrying the Custom Tabs extras (toolbar colours, share item, exit animations) and a launch with
 * the start animations, so a browser that supports Custom Tabs shows the page in a tab and any
 * other browser simply opens it.
 */
package androidx.browser.customtabs

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class CustomTabsIntent private constructor(
    @JvmField val intent: Intent,
    @JvmField val startAnimationBundle: Bundle?
) {

    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent, startAnimationBundle)
    }

    class Builder {
        private val intent = Intent(Intent.ACTION_VIEW)
        private var startAnimationBundle: Bundle? = null

        init {
            // A null session marks the intent as a Custom Tabs intent.
            intent.putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
        }

        fun setStartAnimations(context: Context, enterResId: Int, exitResId: Int): Builder {
            startAnimationBundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle()
            return this
        }

        fun setExitAnimations(context: Context, enterResId: Int, exitResId: Int): Builder {
            val bundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle()
            intent.putExtra(EXTRA_EXIT_ANIMATION_BUNDLE, bundle)
            return this
        }

        fun setToolbarColor(color: Int): Builder {
            intent.putExtra(EXTRA_TOOLBAR_COLOR, color)
            return this
        }

        fun setSecondaryToolbarColor(color: Int): Builder {
            intent.putExtra(EXTRA_SECONDARY_TOOLBAR_COLOR, color)
            return this
        }

        fun addDefaultShareMenuItem(): Builder {
            intent.putExtra(EXTRA_DEFAULT_SHARE_MENU_ITEM, true)
            return this
        }

        fun build(): CustomTabsIntent = CustomTabsIntent(intent, startAnimationBundle)
    }

    companion object {
        const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
        const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"
        const val EXTRA_SECONDARY_TOOLBAR_COLOR = "android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR"
        const val EXTRA_EXIT_ANIMATION_BUNDLE = "android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE"
        const val EXTRA_DEFAULT_SHARE_MENU_ITEM = "android.support.customtabs.extra.SHARE_MENU_ITEM"
    }
}
