/*
 * Turns app, shortcut and badge drawables into square bitmaps of the app_icon_size dimension.
 * Icons for a non-personal user get that user's badge, and the results come back as EncodedBitmap
 * or GrayscaleBitmapDrawable. loadActivityIcon chooses a source drawable and whether a legacy icon
 * gets a white backdrop, then passes it to badgeBitmap. badgeBitmap renders through renderIcon; on
 * API 26+ this first converts adaptive icons to LayeredIconDrawable, and drawToBitmap then fits,
 * scales and shadows the drawable. One Canvas is reused for every draw, and renderIcon's
 * @Synchronized serialises those draws.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PaintFlagsDrawFilter
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle
import androidx.core.content.ContextCompat

import app.purchase.AppShortcut
import shared.BackdropDrawable
import app.purchase.ErrorLogger
import app.purchase.GrayscaleBitmapDrawable
import shared.ItemFactory
import shared.LayeredIconDrawable
import shared.PlainIconDrawable
import shared.ResourceIconDrawable

import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags

import java.io.IOException

import org.xmlpull.v1.XmlPullParserException

/**
 * density is the density used for every getIcon and getDrawableForDensity call here. userFilter
 * decides which user handles count as personal and stay unbadged.
 */
class IconDrawer(private val context: Context, private val providerRegistry: AdaptiveIconManager, private val userFilter:
ItemFactory, private
                  val density: Int, dpi: Int) {
    private val iconSize = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
    // Clears dithering and turns on bitmap filtering while drawing icons
    private val canvas = Canvas().apply { drawFilter = PaintFlagsDrawFilter(4, 2) }
    private val packageManager: PackageManager = context.packageManager
    /**
     * Shared estimator built for iconSize. Its computeScale factor is applied around the bitmap
     * centre whenever applyScale is set.
     */
    private val iconScaler = IconScaleEstimator.getInstance(iconSize)
    /**
     * Draws into a new iconSize square ARGB_8888 bitmap, keeping the aspect ratio by centring
     * along the shorter side. A non-positive intrinsic height counts as ratio 1. For example, with
     * iconSize 96 and a 200×100 drawable, aspectRatio is 2, scaledHeight is 48 and the offset is
     * 24, so the bounds are (0, 24, 96, 72).
     */
    private fun drawToBitmap(drawable: Drawable, applyScale: Boolean): Bitmap {
        val intrinsicHeight = drawable.intrinsicHeight.toFloat()
        val aspectRatio = if (intrinsicHeight > 0.0f) {
            drawable.intrinsicWidth / intrinsicHeight
        } else {
            1.0f
        }
        var targetWidth = iconSize
        if (aspectRatio < 1.0f) {
            targetWidth = (targetWidth * aspectRatio).toInt()
        }
        var targetHeight = iconSize
        if (aspectRatio > 1.0f) {
            targetHeight = (targetHeight / aspectRatio).toInt()
        }
        // targetWidth and targetHeight are only used here. A PaintDrawable at ratio 0.5 gets an
        // intrinsic size of 48×96 when iconSize is 96.
        if (drawable is PaintDrawable) {
            drawable.intrinsicWidth = targetWidth
            drawable.intrinsicHeight = targetHeight
        } else if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            // A bitmap with no recorded density (0) is given the display's density as its target.
            if (bitmap != null && bitmap.density == 0) {
                drawable.setTargetDensity(context.resources.displayMetrics)
            }
        }
        val createBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(createBitmap)
        val scale = if (applyScale) {
            iconScaler.computeScale(drawable)
        } else {
            1.0f
        }
        canvas.scale(scale, scale, (iconSize / 2).toFloat(), (iconSize / 2).toFloat())
        val width = canvas.width
        val height = canvas.height
        if (aspectRatio == 1.0f) {
            drawable.setBounds(0, 0, width, height)
        } else if (aspectRatio > 1.0f) {
            val fullHeight = height.toFloat()
            val scaledHeight = fullHeight / aspectRatio
            val offset = ((fullHeight - scaledHeight) / 2).toInt()
            drawable.setBounds(0, offset, width, scaledHeight.toInt() + offset)
        } else if (aspectRatio < 1.0f) {
            val fullWidth = width.toFloat()
            val scaledWidth = fullWidth * aspectRatio
            val offset = ((fullWidth - scaledWidth) / 2).toInt()
            drawable.setBounds(offset, 0, scaledWidth.toInt() + offset, height)
        }
        drawable.draw(canvas)
        // Detaches the bitmap so the shared canvas does not keep pointing at a bitmap that has
        // been returned.
        canvas.setBitmap(null as Bitmap?)
        // Only these three drawable types get a shadow. ShadowRenderer reads a snapshot of the
        // finished icon and draws onto the same bitmap through the canvas.
        if (drawable is LayeredIconDrawable || drawable is PlainIconDrawable ||
            drawable is ResourceIconDrawable
        ) {
            canvas.setBitmap(createBitmap)
            shadowRenderer.draw(Bitmap.createBitmap(createBitmap), canvas)
            canvas.setBitmap(null as Bitmap?)
        }
        return createBitmap
    }

    private val shadowRenderer = ShadowRenderer(iconSize)
    /**
     * Synchronized because every render shares the one canvas and shadow renderer. API 26+ goes
     * through renderFallbackBitmap so adaptive and legacy icons are reshaped; older versions draw
     * the drawable as it is.
     */
    @Synchronized
    private fun renderIcon(drawable: Drawable, applyScale: Boolean, wrapLegacy: Boolean): Bitmap {
        return if (SdkVersionFlags.isAtLeastApi26) {
            renderFallbackBitmap(drawable, applyScale, wrapLegacy)
        } else {
            drawToBitmap(drawable, applyScale)
        }
    }

    /**
     * style becomes renderIcon's wrapLegacy and uiScale its applyScale. A null handle, or a handle
     * userFilter calls personal, returns the plain bitmap. Other users get packageManager's user
     * badge, converted back to a bitmap.
     */
    private fun badgeBitmap(
        drawable: Drawable,
        handle: UserHandle?,
        style: Boolean,
        uiScale: Boolean
    ): Bitmap {
        val bitmap =
            renderIcon(drawable, uiScale, style)
        return handle?.let { nn ->
            if (userFilter.isPersonalUser(nn)) null else nn
        }?.let { nn ->
            AdaptiveIconManager.drawableToBitmap(packageManager.getUserBadgedIcon(GrayscaleBitmapDrawable(bitmap), nn))
        } ?: bitmap
    }

    /**
     * Adaptive icons are split into background and foreground as a LayeredIconDrawable, which
     * drawToBitmap then shadows. Any other drawable that is neither Plain nor Layered is, when
     * wrapLegacy is set, placed on a white BackdropDrawable. The inner scale includes the
     * estimator's factor, and drawToBitmap scales the backdrop again when applyScale is set.
     */
    private fun renderFallbackBitmap(drawable: Drawable, applyScale: Boolean, wrapLegacy: Boolean): Bitmap {
        return when {
            drawable is AdaptiveIconDrawable -> drawToBitmap(
                LayeredIconDrawable(
                    drawable.background,
                    drawable.foreground
                ), applyScale
            )
            !(drawable is PlainIconDrawable || drawable is LayeredIconDrawable) -> {
                if (wrapLegacy) {
                    val scale = if (applyScale) {
                        iconScaler.computeScale(drawable)
                    } else {
                        1.0f
                    }
                    drawToBitmap(
                        BackdropDrawable(
                            context = context,
                            inner = drawable,
                            color = ContextCompat.getColor(context, R.color.white),
                            scale = scale * 0.7878788f
                        ),
                        applyScale
                    )
                } else {
                    drawToBitmap(drawable, applyScale)
                }
            }
            else -> drawToBitmap(drawable, applyScale)
        }
    }

    /**
     * Reads the package's compiled AndroidManifest.xml for a roundIcon. A start tag (event 2) is
     * only considered if it has an icon attribute. The application tag sets a default, possibly
     * null. A matching activity or activity-alias overrides it and stops the scan; otherwise
     * reading runs to end of document (event 1). Any lookup, parse or number error yields null.
     */
    private fun loadRoundIconFromManifest(name: ComponentName): Drawable? {
        val hashMap = HashMap<String?, String>()
        return try {
            var roundIconRef: String? = null
            val resourcesForApplication = packageManager.getResourcesForApplication(name.packageName)
            val openXmlResourceParser = resourcesForApplication.assets.openXmlResourceParser("AndroidManifest.xml")
            while (openXmlResourceParser.next() != 1) {
                if (openXmlResourceParser.eventType == 2) {
                    val tagName = openXmlResourceParser.name
                    for (i in 0 until openXmlResourceParser.attributeCount) {
                        hashMap[openXmlResourceParser.getAttributeName(
                            i
                        )] = openXmlResourceParser.getAttributeValue(i)
                    }
                    if (hashMap.containsKey("icon")) {
                        if ("application" == tagName) {
                            roundIconRef = hashMap["roundIcon"]
                        } else if ("activity" == tagName || "activity-alias" == tagName) {
                            if (hashMap.containsKey("name") && hashMap["name"] == name.className) {
                                roundIconRef = hashMap["roundIcon"]
                                break
                            }
                        }
                    }
                    // Cleared per tag so one element's attributes never leak into the next
                    // element's checks.
                    hashMap.clear()
                }
            }
            openXmlResourceParser.close()
            if (roundIconRef != null) {
                // The attribute value is expected as "@" followed by a decimal resource id. For
                // example, "@123" becomes id 123.
                return resourcesForApplication.getDrawableForDensity(roundIconRef.substring(1).toInt(), density, null)
            }
            null
        } catch (unused: PackageManager.NameNotFoundException) {
            null
        } catch (unused2: Resources.NotFoundException) {
            null
        } catch (unused2: IOException) {
            null
        } catch (unused3: XmlPullParserException) {
            null
        } catch (unused4: NumberFormatException) {
            null
        } catch (unused5: IndexOutOfBoundsException) {
            null
        }
    }

    /** A badge drawn as an app icon of the current icon style, with the profile badge for [user]. */
    fun renderBadge(badge: Drawable, user: UserHandle?): Drawable {
        return GrayscaleBitmapDrawable(badgeBitmap(badge, user, true, true))
    }

    /**
     * A null drawable returns null. style controls the legacy backdrop, and scaling is always
     * applied.
     */
    fun createBadgedDrawable(drawable: Drawable?, handle: UserHandle?, style: Boolean = true): Drawable? {
        val icon = drawable ?: return null
        val bitmap = badgeBitmap(icon, handle, style, true)
        return GrayscaleBitmapDrawable(bitmap)
    }

    /**
     * The full resource name is resolved with getIdentifier. Any exception, including an unknown
     * name, gives null.
     */
    fun loadShortcutIcon(intent: Intent.ShortcutIconResource, iconDensity: Int): Drawable? {
        return try {
            val resourcesForApplication = packageManager.getResourcesForApplication(intent.packageName)
            if (resourcesForApplication != null) {
                resourcesForApplication.getDrawableForDensity(
                    resourcesForApplication.getIdentifier(intent.resourceName, null, null),
                    iconDensity,
                    null
                )
            } else {
                null
            }
        } catch (unused: Exception) {
            null
        }
    }

    /** [loadActivityIcon] under the name the look settings' preview calls it by. */
    fun getIcon(
        info: LauncherActivityInfo,
        appShortcut: AppShortcut,
        provider: CustomIconProvider?,
        item: IconSource?,
        checkRound: Boolean
    ): EncodedBitmap? = loadActivityIcon(info, appShortcut, provider, item, checkRound)

    /**
     * Source order is as follows. An icon pack entry or the item's own drawable comes first. If
     * neither exists, the provider is tried unless item is NoneIcon, then the manifest round icon
     * (below API 26 with checkRound), then the activity's own icon. It returns null only when none
     * of these produce a drawable.
     */
    fun loadActivityIcon(
        aActivityInfo: LauncherActivityInfo,
        appShortcut: AppShortcut,
        provider: CustomIconProvider?,
        item: IconSource?,
        checkRound: Boolean,
        highRes: Boolean = true
    ): EncodedBitmap? {
        var drawable: Drawable? = null
        var wrapLegacy = false
        val isCustomIconSet = item is IconPackItem

        // Renders the unstyled icon first, with provider and item null so this recursion goes only
        // one level. Its hash is stored in iconHash, which DotsIconProvider reads as its colour
        // input.
        if (isCustomIconSet || (item == null && provider is DotsIconProvider)) {
            val baseIcon = loadActivityIcon(aActivityInfo, appShortcut, null, null, checkRound)
            baseIcon?.hash?.let { i -> appShortcut.iconHash = i }
        }

        val customDrawable = if (isCustomIconSet) {
            // Null here, when the pack is missing or has no entry, falls through to the provider
            // path below.
            providerRegistry.loadIconPack(item?.label)?.getIconDrawable(aActivityInfo, appShortcut)
        } else if (item is DrawableIcon) item.drawable else null

        if (customDrawable != null) {
            drawable = customDrawable
        } else {
            var providerFailed = false
            if (provider != null && item !is NoneIcon) {
                drawable = provider.getIconDrawable(aActivityInfo, appShortcut)
                if (drawable == null) {
                    providerFailed = true
                }
            }
            if (!SdkVersionFlags.isAtLeastApi26 && drawable == null && checkRound) {
                drawable = loadRoundIconFromManifest(aActivityInfo.componentName)
            }
            if (drawable == null) {
                try {
                    drawable = aActivityInfo.getIcon(density)
                } catch (ex: Resources.NotFoundException) {
                    ErrorLogger.reportError(ex)
                }
            }
            // With no provider, a backdrop is used. If the provider succeeded or no drawable
            // exists, a backdrop is used only for NoneIcon. If the provider returned null but a
            // fallback icon was found, the provider's binder masks it, and the backdrop is used
            // only if masking fails. Icons from a pack or a DrawableIcon never get a backdrop.
            wrapLegacy = if (provider == null) {
                true
            } else if (!providerFailed || drawable == null) {
                item is NoneIcon
            } else {
                val masked = provider.getBinder(iconSize).compose(context, drawable)
                if (masked != null) {
                    drawable = masked
                    false
                } else {
                    true
                }
            }
            if (drawable == null) {
                return null
            }
        }

        // The backdrop needs both wrapLegacy and highRes.
        return createIconInfo(drawable, aActivityInfo.user, wrapLegacy && highRes, true)
    }

    /**
     * highRes is passed to badgeBitmap as its style, so it turns the legacy backdrop on or off.
     */
    fun createIconInfo(drawable: Drawable, handle: UserHandle?, highRes: Boolean, applyScale: Boolean = true): EncodedBitmap {
        return EncodedBitmap(badgeBitmap(drawable, handle, highRes, applyScale))
    }
}

/**
 * The icon renderer under the name its callers use.
 */
typealias IconRenderer = IconDrawer
