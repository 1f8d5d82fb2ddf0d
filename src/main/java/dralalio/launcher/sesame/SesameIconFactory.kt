/*
 * Builds the drawables for Sesame shortcuts and intent actions. createShortcutIcon tries a Uri
 * icon first through loadUriIcon, which reads content Uris as bitmaps and android.resource Uris
 * via contextForAuthority, resolveResourceId and IconPackPrefs. Failing that, it draws the title's
 * first letter, and for an empty title a link glyph. wrapWithBackground puts a tinted glyph on the
 * shortcut background and serves both createIntentIcon and common resource icons. Colour names
 * pass through lookupColor, so a name that can't be parsed falls back to the shortcut foreground
 * colour.
 */
package dralalio.launcher.sesame

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.core.graphics.drawable.DrawableCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.SwitchCaseException
import common.CharIconDrawable
import app.purchase.ColorHelper
import common.IconColors
import common.IconPackPrefs
import common.ResourceHelper
import common.ScaledBitmapDrawable
import common.ScaledDrawable
import common.ShortcutDrawable

object SesameIconFactory {

    private fun resolveResourceId(context: Context, uri: Uri): Int {
        return when (uri.pathSegments.size) {
            1 -> parseNumericId(uri)
            2 -> resolveIdentifier(context, uri)
            else -> throw IllegalArgumentException("Unrecognized Uri format: $uri")
        }
    }

    /**
     * A single segment that isn't a number is rethrown as IllegalArgumentException, which
     * loadUriIcon swallows like every other failure.
     */
    private fun parseNumericId(uri: Uri): Int {
        val pathSegments = uri.pathSegments
        try {
            return pathSegments[0].toInt()
        } catch (ex: NumberFormatException) {
            throw IllegalArgumentException("Unrecognized Uri format: $uri", ex)
        }
    }

    // A stored color of 0 is treated as "no color".
    private fun lookupColor(launcherContext: LauncherContext, colorName: String?): Int? {
        if (colorName == null) {
            return null
        }
        val prefs = launcherContext.iconPrefs()
        val colors = prefs.colors()
        val defaultColor = launcherContext.theme().defaultColor()
        // Names that can't be parsed get the theme default, which is TRANSPARENT (0) here, so the
        // check below turns them into null too; "#FF0000" comes back unchanged as 0xFFFF0000.
        val result = colors.lookup(colorName, defaultColor)
        return if (result != null && result == 0) {
            null
        } else {
            result
        }
    }

    // Falls back to the own context when the authority starts with the own package name.
    private fun contextForAuthority(context: Context, uri: Uri, authority: String): Context {
        if (authority == context.packageName) {
            return context
        }
        return try {
            context.createPackageContext(authority, 0)
        } catch (ex: PackageManager.NameNotFoundException) {
            if (!authority.startsWith(context.packageName)) {
                throw IllegalArgumentException("Failed to obtain context or unrecognized Uri format for: $uri", ex)
            }
            context
        }
    }

    private fun loadUriIcon(launcherContext: LauncherContext, uri: Uri, colorName: String?): Drawable? {
        val context = launcherContext.context()
        var result: Drawable? = null
        try {
            // A null scheme returns null at once, and any scheme other than content or
            // android.resource leaves result null.
            when (uri.scheme ?: return result) {
                ContentResolver.SCHEME_CONTENT -> {
                    val cr = context.contentResolver
                    val bm = MediaStore.Images.Media.getBitmap(cr, uri)
                    if (bm != null) {
                        result = ScaledBitmapDrawable(bm, 0.9166667f)
                    }
                }
                ContentResolver.SCHEME_ANDROID_RESOURCE -> {
                    val loadedIcon = loadResourceIcon(context, uri)
                    if (loadedIcon != null) {
                        // Icons flagged commonIcon=true are treated as glyphs and placed on the
                        // tinted background; all others are only scaled.
                        val isCommon = uri.getBooleanQueryParameter("commonIcon", false)
                        result = if (isCommon) {
                            wrapWithBackground(launcherContext, loadedIcon, colorName)
                        } else {
                            ScaledDrawable(loadedIcon, 0.9166667f)
                        }
                    }
                }
            }
        } catch (ignore: Exception) {
        } catch (ignore: OutOfMemoryError) {
        }
        // Any Exception or OutOfMemoryError while loading is swallowed, so the caller gets null
        // and falls through to the letter icon.
        return result
    }

    private fun loadResourceIcon(context: Context, uri: Uri): Drawable? {
        val authority = uri.authority ?: return null
        val otherContext = contextForAuthority(context, uri, authority)
        val resourceId = resolveResourceId(otherContext, uri)
        return IconPackPrefs.loadIcon(otherContext, resourceId)
    }

    private fun resolveIdentifier(context: Context, uri: Uri): Int {
        val pathSegments = uri.pathSegments
        val authority = uri.authority
        val type = pathSegments[0]
        val name = pathSegments[1]
        var id = context.resources.getIdentifier(name, type, authority)
        if (id == 0) {
            id = Resources.getSystem().getIdentifier(name, type, "android")
        }
        if (id == 0) {
            throw IllegalArgumentException("Failed to find resource id for: $uri")
        }
        return id
    }

    /**
     * Only the literal strings sms, call and email are accepted, each mapped to a bundled glyph on
     * the shared background; anything else throws SwitchCaseException.
     */
    fun createIntentIcon(launcherContext: LauncherContext, uri: String, colorName: String?): Drawable {
        val context = launcherContext.context()
        return when (uri) {
            "sms" -> {
                val icon = ResourceHelper
                        .getDrawable(context, R.drawable.ic_chat_bubble_outline_24dp)
                wrapWithBackground(launcherContext, icon, colorName)
            }
            "call" -> {
                val icon = ResourceHelper
                        .getDrawable(context, R.drawable.ic_phone_24dp)
                wrapWithBackground(launcherContext, icon, colorName)
            }
            "email" -> {
                val icon = ResourceHelper
                        .getDrawable(context, R.drawable.ic_mail_outline_white_24dp)
                wrapWithBackground(launcherContext, icon, colorName)
            }
            else -> throw SwitchCaseException(uri)
        }
    }

    fun createShortcutIcon(
        launcherContext: LauncherContext,
        iconUri: Uri?,
        title: CharSequence,
        colorName: String?
    ): Drawable {
        val context = launcherContext.context()
        ResourceHelper.getColor(context, R.color.sesame_shortcut_background_color)
        // Fallback order is a loadable Uri icon, then the first character of the title, then a
        // generic link drawable when the title is empty.
        val uriIcon: Drawable? = if (iconUri != null) {
            loadUriIcon(launcherContext, iconUri, colorName)
        } else {
            null
        }
        if (uriIcon != null) {
            return uriIcon
        }
        val firstLetter = title.firstOrNull()
        if (firstLetter != null) {
            // The letter uses the named colour, or the shortcut foreground colour when the name is
            // null or resolves to 0; an IconColors built from that colour supplies the other
            // colour argument.
            val personColorInt = lookupColor(launcherContext, colorName)
            val personColor = personColorInt
                    ?: ResourceHelper.getColor(context, R.color.sesame_shortcut_foreground_color)
            val colors = IconColors(personColor)
            return CharIconDrawable(context, firstLetter, colors.primary(), personColor)
        } else {
            val customDrawable = context.getDrawable(R.drawable.ic_link_24dp)
            val defaultDrawableTintColor = ResourceHelper.getColor(context, R.color.sesame_shortcut_foreground_color)
            val defaultDrawableColor = ResourceHelper.getColor(context, R.color.sesame_shortcut_background_color)
            return ShortcutDrawable(context, customDrawable, defaultDrawableTintColor, defaultDrawableColor)
        }
    }

    /**
     * The drawable must be non-null, since the !! throws otherwise; it is wrapped and mutated so
     * that tinting it doesn't change other drawables sharing its constant state.
     */
    fun wrapWithBackground(launcherContext: LauncherContext, drawable: Drawable?, colorName: String?): Drawable {
        val context = launcherContext.context()
        val mutable = DrawableCompat
                .wrap(drawable!!).mutate()
        val personColorInt = lookupColor(launcherContext, colorName)
        val minimumContrastPersonColorInt = personColorInt ?:
        ResourceHelper.getColor(context, R.color.sesame_shortcut_foreground_color)
        val defaultDrawableColor = ResourceHelper.getColor(context, R.color.sesame_shortcut_background_color)
        // The tint starts from the named or foreground colour and is passed with the background
        // colour and 2.0 to ColorHelper.findMinimumContrastColor, whose result colours the glyph.
        val tintColor = ColorHelper
                .findMinimumContrastColor(minimumContrastPersonColorInt, defaultDrawableColor, true, 2.0)
        return ShortcutDrawable(context, mutable, tintColor, defaultDrawableColor)
    }
}

/**
 * The colour names Sesame gives its shortcuts: what Android can parse (#RRGGBB or a colour name),
 * else [default].
 */
private class NamedColors {
    /**
     * Never yields null: a name that Color.parseColor rejects returns default instead.
     */
    fun lookup(name: String, default: Int): Int? = try {
        android.graphics.Color.parseColor(name)
    } catch (e: IllegalArgumentException) {
        default
    }
}

/**
 * Each call returns a fresh NamedColors; the receiver's contents are never read.
 */
private fun IconPackPrefs.colors() = NamedColors()

/** No colour of its own: an unknown colour name falls back to the Sesame shortcut colours. */
private fun app.purchase.ThemingManager.defaultColor() = android.graphics.Color.TRANSPARENT

