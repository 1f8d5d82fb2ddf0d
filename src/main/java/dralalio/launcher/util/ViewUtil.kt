/*
 * Holds static view helpers for system bar appearance, drawable and view tinting, height changes
 * and the current layout direction. Version checks through SdkVersionFlags choose between newer
 * platform APIs and older fallbacks. isRtl is state shared across the app and holds its last value
 * until updateLayoutDirection is called again.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import app.purchase.ThemeUtils

object ViewUtil {
    /**
     * Defaults to false and is written only by updateLayoutDirection.
     */
    var isRtl = false
        private set

    /**
     * Does nothing below API 23, where light status bar icons are not supported.
     */
    fun setLightStatusBar(enable: Boolean, activity: Activity) {
        if (!SdkVersionFlags.isAtLeastApi23) {
            return
        }
        val decor = activity.window.decorView
        var flags = decor.systemUiVisibility
        // Sets or clears only the light-status-bar bit and leaves the other visibility flags
        // unchanged.
        flags = if (enable) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // add LIGHT_STATUS_BAR to flag
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() // clear LIGHT_STATUS_BAR from flag
        }

        // Turn on the bottom navigation icons to be dark
        if (SdkVersionFlags.isAtLeastApi26) {
            // From API 26 the navigation bar follows the same light setting as the status bar.
            flags = if (enable) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }
        decor.systemUiVisibility = flags
    }

    fun wrapDrawable(drawable: Drawable): Drawable {
        return ThemeUtils.wrap(drawable)
    }

    /**
     * Clears any earlier tint list on the wrapped drawable and then applies one solid tint color.
     */
    fun tintDrawable(drawable: Drawable, tint: Int): Drawable {
        val wrappedDrawable = wrapDrawable(drawable)
        wrappedDrawable.setTintList(null)
        wrappedDrawable.setTint(tint)
        return wrappedDrawable
    }

    fun setViewHeight(v: View, height: Int) {
        val p = v.layoutParams
        p.height = height
        // Assigning the params back is needed so the view requests a new layout with the new
        // height.
        v.layoutParams = p
    }

    fun setImageTint(target: ImageView, tint: Int) {
        ImageViewCompat.setImageTintList(target, ColorStateList.valueOf(tint))
    }

    /**
     * The cast throws ClassCastException if the view's background is not a GradientDrawable.
     */
    fun setStroke2(v: View, width: Int, tint: Int) {
        (v.background as GradientDrawable).setStroke(width, tint)
    }

    fun tintDrawableOrNull(drawable: Drawable?, tint: Int): Drawable? {
        return if (drawable == null) {
            null
        } else tintDrawable(drawable, tint)
    }

    fun setBackgroundTintCompat(tint: Int, v: View) {
        ViewUtils.setBackgroundTintList(v, ColorStateList.valueOf(tint))
    }

    /**
     * On API 22 and above this sets a background tint list; below that, it multiplies the tint
     * into the background with a color filter.
     */
    fun setBackgroundTint(tint: Int, v: View) {
        if (SdkVersionFlags.isAtLeastApi22) {
            v.backgroundTintList = ColorStateList.valueOf(tint)
        } else {
            v.background.setColorFilter(tint, PorterDuff.Mode.MULTIPLY)
        }
    }

    fun updateLayoutDirection(resources: Resources) {
        isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }
}
