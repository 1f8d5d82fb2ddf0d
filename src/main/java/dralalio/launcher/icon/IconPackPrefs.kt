/*
 * Stores the launcher's icon settings in SharedPreferences: the icon pack package, the icon size,
 * the adaptive icon shape and whether non-adaptive icons are reshaped. The companion keeps the
 * current shape as an SVG path string and its parsed Path in atomic references that every instance
 * shares. Each constructor sets them from the stored path, and applyShape replaces them. The size
 * type becomes a pixel size and a density, which every new IconDrawer takes along. The shape
 * dialog's listener writes the chosen shape and toggle, then force-applies the shape, which saves
 * the path and starts an icon reinit.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.PathParser
import androidx.core.graphics.drawable.DrawableCompat
import app.purchase.ErrorLogger
import app.purchase.GrayscaleBitmapDrawable
import common.ItemFactory
import app.purchase.ReinitItemInfoTask
import dralalio.launcher.R
import dralalio.launcher.core.CrashHandler
import dralalio.launcher.core.LauncherContext2
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.util.SwitchCaseException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class IconPackPrefs(
        private val context: Context,
        private val preferences: SharedPreferences,
        private val iconSource: ItemFactory
) {

    companion object {
        /**
         * Shared by all instances; getShapePathString hands out this reference itself, so callers
         * read or replace the live value.
         */
        private val shapePath = AtomicReference<String>()
        /**
         * Parsed form of shapePath, kept in step by init and applyShape. Holds null until the
         * first IconPackPrefs is constructed.
         */
        private val shapePathCache = AtomicReference<Path?>()

        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                // Don't try to decode null
                return null
            } else if (drawable is GrayscaleBitmapDrawable) {
                // The existing bitmap is returned rather than redrawn, for grayscale drawables and
                // for bitmap drawables that have one. A BitmapDrawable with a null bitmap falls
                // through to drawing.
                return drawable.bitmap
            } else if (drawable is BitmapDrawable) {
                if (drawable.bitmap != null) {
                    return drawable.bitmap
                }
            }

            val bitmap: Bitmap?

            if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, are
                // drawn into a single pixel.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            } else {
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888)
            }

            if (bitmap != null) {
                val canvas = Canvas(bitmap)
                // Bounds match the canvas so the drawable fills the whole bitmap; this changes the
                // caller's drawable bounds.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            }

            return null
        }

        fun bitmapToPng(bitmap: Bitmap): ByteArray? {
            try {
                // The initial capacity is the uncompressed ARGB_8888 size, e.g. 192 x 192 gives
                // 147456 bytes. PNG is lossless, so the quality value of 100 has no effect.
                val stream = ByteArrayOutputStream(bitmap.width * bitmap.height * 4)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()

                return stream.toByteArray()
            } catch (e: IOException) {
                ErrorLogger.reportError(e, "Could not write bitmap")
                return null
            }
        }

        fun getShapePathString(): AtomicReference<String> {
            return shapePath
        }

        fun getShapePath(): Path {
            // Parses the current string on every call and returns a new Path, unlike
            // getCachedShapePath.
            return PathParser.createPathFromPathData(getShapePathString().get())
        }

        fun getCachedShapePath(): Path? {
            return shapePathCache.get()
        }

        /** The current icon shape's SVG path (100 x 100 box). */
        val currentShapePath: AtomicReference<String>
            get() = getShapePathString()

        /** A stored icon (PNG bytes) as a drawable; null when there are none or they don't decode. */
        fun decodeIcon(data: ByteArray?): GrayscaleBitmapDrawable? = decodeBitmap(data)

        /**
         * Same as decodeIcon.
         */
        fun create(data: ByteArray?): GrayscaleBitmapDrawable? = decodeBitmap(data)

        fun fromBytes(data: ByteArray?): GrayscaleBitmapDrawable? = decodeBitmap(data)

        /**
         * Same as drawableToBitmap.
         */
        fun toBitmap(drawable: Drawable?): Bitmap? = drawableToBitmap(drawable)

        /** Loads an icon resource of [context]'s package; null when there is no such resource. */
        fun loadIcon(context: Context, resId: Int): Drawable? {
            return try {
                // A missing resource id throws Resources.NotFoundException, which is turned into
                // null here.
                ContextCompat.getDrawable(context, resId)
            } catch (e: Resources.NotFoundException) {
                null
            }
        }

        fun decodeBitmap(data: ByteArray?): GrayscaleBitmapDrawable? {
            if (data == null) {
                return null
            }

            var bitmap: Bitmap? = null

            // BitmapFactory returns null for undecodable bytes, and any thrown exception is
            // swallowed. Both cases end in the null return below.
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, null)
            } catch (ignored: Exception) {
            }

            if (bitmap == null) {
                return null
            }

            return GrayscaleBitmapDrawable(bitmap)
        }

        fun nearestDensity(iconSizePx: Int): Int {
            // Standard Android density values in ascending order. The loop below depends on that
            // order.
            val densities = intArrayOf(120, 160, 213, 240, 320, 480, 640)
            val baseDpi = 160.0f
            val defaultIconSize = 48 // dp

            // Smallest density whose default icon size still covers the requested size
            var density = densities[6]
            // Walks from the highest density down and overwrites density whenever 48 dp covers the
            // size, so the last match is the smallest. For 144 px, 480 gives 144 >= 144 and 320
            // gives 96, so the result is 480. Sizes above 192 px match nothing and keep 640.
            for (i in densities.indices.reversed()) {
                if (defaultIconSize * densities[i] / baseDpi >= iconSizePx) {
                    density = densities[i]
                }
            }

            return density
        }
    }

    /**
     * Lazily loaded provider; it may stay null after loading when no pack is set or loading
     * failed.
     */
    private var iconPack: CustomIconProvider? = null
    /**
     * Becomes true on the first getOrLoadIconPack call, even when loading yields null. Only
     * setIconPack resets it, which forces a reload.
     */
    private val iconPackInitialized = AtomicBoolean(false)
    /**
     * Valid only for the pack currently stored in preferences; setIconPack clears it.
     */
    private var cachedIcons: List<IconItemList>? = null
    /**
     * setIconSizeType changes this without writing the preference, so a new instance reads the
     * stored type again.
     */
    private var iconSizePx: Int
    var iconDensity: Int
        private set
    /**
     * Zero when the framework has no config_icon_mask string, because getIdentifier returns 0 for
     * unknown names.
     */
    private val systemIconMaskResId: Int

    init {
        val pm = context.packageManager
        // The size must be computed before the density, which is derived from it.
        iconSizePx = getIconSizePx(getIconSizeType())
        iconDensity = dralalio.launcher.icon.IconPackPrefs.Companion.nearestDensity(iconSizePx)
        systemIconMaskResId = Resources.getSystem().getIdentifier("config_icon_mask",
                "string", "android")

        // Without a stored path, the squircle is used, the same path as shape 3 in
        // computeShapePath.
        val currentPath: String = preferences.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH",
                null) ?: "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"

        // Overwrites the shared state, so constructing another instance resets every user to the
        // stored path.
        shapePath.set(currentPath)
        shapePathCache.set(PathParser.createPathFromPathData(currentPath))
    }

    private fun getSystemShapePath(context: Context): String {
        if (systemIconMaskResId == 0) {
            // The fallback is the circle path, the same as shape 2.
            return "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"
        }
        return context.resources.getString(systemIconMaskResId)
    }

    private fun getIconShape(): Int {
        // Defaults to 3, the squircle.
        return preferences.getInt("dralalio.launcher.key.ICON_SHAPE", 3)
    }

    private fun getIconSizeType(): Int {
        return preferences.getInt("dralalio.launcher.key.ICON_SIZE_TYPE",
                getDefaultIconSizeType())
    }

    /**
     * Paths use a 100 x 100 box: 1 is the system mask, 2 a circle, 3 a squircle, 4 a square with
     * rounded corners. Any other stored value throws.
     */
    private fun computeShapePath(): String = when (getIconShape()) {
        1 -> getSystemShapePath(context)
        2 -> "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"
        3 -> "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
        4 -> "M50,0L80,0 A20,20,0,0 1 100,20 L100,80 A20,20,0,0 1 80,100 L20,100 A20,20,0,0 1 0,80 L 0,20 A20,20,0,0 1 20,0z"
        else -> throw SwitchCaseException(getIconShape())
    }

    /**
     * Uses the same numbering as computeShapePath.
     */
    private fun shapeToStringRes(type: Int) = when (type) {
        1 -> R.string.icon_shape_system
        2 -> R.string.icon_shape_circle
        3 -> R.string.icon_shape_squircle
        4 -> R.string.icon_shape_rounded_square
        else -> throw SwitchCaseException(type)
    }

    private fun clearCachedIcons() {
        cachedIcons = null
    }

    fun useRoundIcons(): Boolean {
        return preferences.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)
    }

    fun getCachedIcons(iconPack: IconPackData): List<IconItemList>? {
        // Returns the cache only if it belongs to the currently selected pack; otherwise it
        // returns null.
        return if (getIconPackPackage() == iconPack.packageName) {
            cachedIcons
        } else null
    }

    fun shouldReshapeNonAdaptive(): Boolean {
        return preferences.getBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", true)
    }

    fun showShapeDialog(launcher: LauncherContext2) {
        launcher.dialogManager.setDialog(ChoiceSheet(launcher, ShapeDialogLambda(launcher)))
    }

    fun getIconPackPackage(): String? {
        return preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE",
                null)
    }

    fun setIconSizeType(type: Int) {
        // Existing IconDrawers keep the old size and density; only drawers created afterwards see
        // the change.
        iconSizePx = getIconSizePx(type)
        iconDensity = dralalio.launcher.icon.IconPackPrefs.Companion.nearestDensity(iconSizePx)
    }

    fun setCachedIcons(iconPack: IconPackData, icons: List<IconItemList>) {
        // Icons for a pack that is no longer selected are silently dropped.
        if (getIconPackPackage() == iconPack.packageName) {
            this.cachedIcons = icons
        }
    }

    fun loadIconPack(packageName: String?): CustomIconProvider? {
        if (packageName == null) {
            return null
        }

        // This package name selects the built-in DotsIconProvider instead of an installed pack.
        if (packageName == "~dots~") {
            return DotsIconProvider(context)
        }

        return try {
            // Any failure while loading the pack yields null, as if no pack were chosen.
            IconPackPicker.loadIconPack(context, packageName)
        } catch (ignored: Exception) {
            return null
        }
    }

    fun applyScaledSize(view: View) {
        // Scales to about eleven twelfths, e.g. 144 px becomes 132 px.
        setViewSize(view, (iconSizePx * 0.9167).toInt())
    }

    fun setViewSize(view: View, sizePx: Int = iconSizePx) {
        // The view must already have layout params. Reassigning them makes the view lay out again.
        val layoutParams = view.layoutParams
        layoutParams.height = sizePx
        layoutParams.width = sizePx
        view.layoutParams = layoutParams
    }

    @Synchronized
    fun getOrLoadIconPack(): CustomIconProvider? {
        // getAndSet marks the pack as loaded before loading, and @Synchronized stops a second
        // thread from seeing the flag while iconPack is still unset.
        if (iconPackInitialized.getAndSet(true)) {
            return iconPack
        }

        iconPack = loadIconPack(getIconPackPackage())

        return iconPack
    }

    fun setIconPack(launcher: LauncherContext2, data: IconPackInfo?) {
        val preferences = this.preferences
        val editor = preferences.edit()

        // A null pack writes null, which removes both keys.
        editor.putString("dralalio.launcher.key.ICON_PACK_PACKAGE", data?.packageName)
        editor.putString("dralalio.launcher.key.ICON_PACK_LABEL", data?.label)

        // apply writes to disk asynchronously, but the in-memory values change at once, so
        // getIconPackPackage already returns the new package.
        editor.apply()

        // The preferences and cache are reset before the reinit task is created, so the next load
        // picks up the new pack.
        iconPackInitialized.set(false)

        clearCachedIcons()
        ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON)
    }

    /**
     * Valid types are -1 through 6; any other value throws. getDimensionPixelSize rounds the
     * dimension to whole pixels.
     */
    fun getIconSizePx(type: Int): Int {
        val res = context.resources

        val resId: Int = when (type) {
            -1 -> R.dimen.app_icon_size_a
            0 -> R.dimen.app_icon_size_b
            1 -> R.dimen.app_icon_size_c
            2 -> R.dimen.app_icon_size_d
            3 -> R.dimen.app_icon_size_e
            4 -> R.dimen.app_icon_size_f
            5 -> R.dimen.app_icon_size_g
            6 -> R.dimen.app_icon_size_h
            else -> throw SwitchCaseException(type)
        }

        return res.getDimensionPixelSize(resId)
    }

    fun getDefaultIconSizeType(): Int {
        return context.resources.getInteger(R.integer.default_icon_size_type)
    }

    fun reshapeIfNeeded(launcher: LauncherContext2) {
        // Only the system shape depends on outside state, so it alone is recomputed; applyShape
        // returns early when the path is unchanged.
        if (getIconShape() == 1) {
            applyShape(launcher)
        }
    }

    fun applyShape(launcher: LauncherContext2, force: Boolean = false) {
        val oldPath = shapePath.get()
        val newPath = computeShapePath()

        // force rebuilds icons even when only the reshape toggle changed and the path stayed the
        // same.
        if (oldPath == newPath && !force) {
            return
        }

        CrashHandler.captureState(launcher)

        val preferences = this.preferences
        val editor = preferences.edit()

        editor.putString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", newPath)
        editor.apply()

        // Both shared references are updated before the reinit is launched, so rebuilt icons use
        // the new shape.
        shapePath.set(newPath)
        shapePathCache.set(PathParser.createPathFromPathData(newPath))

        val message = "adaptive icon shape changed: $oldPath -> $newPath"

        // Runs in the launcher's coroutine scope, so applyShape returns before the reinit starts.
        launcher.launch {
            ReinitItemInfoTask(launcher, ReinitItemInfoTask.ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON)
        }
    }

    fun getShapeNameRes() = shapeToStringRes(getIconShape())

    fun newIconLoader(): IconDrawer {
        // Each call captures the density and size in effect right now.
        return IconDrawer(context, this, iconSource, iconDensity, iconSizePx)
    }

    /** The icon renderer for the current icon size (a new one each time, as newIconLoader). */
    val iconRenderer: IconDrawer
        get() = newIconLoader()

    /**
     * Same as newIconLoader.
     */
    fun iconRenderer(): IconDrawer = newIconLoader()

    val iconLoader: IconDrawer
        get() = newIconLoader()

    fun iconDensity(): Int = iconDensity

    /** Whether icons are rendered as adaptive icons (API 26 and later). */
    val adaptiveIcons: Boolean
        get() = dralalio.launcher.util.SdkVersionFlags.isAtLeastApi26

    /** The selected icon pack's provider, loaded on first use; null without a pack. */
    val iconProvider: CustomIconProvider?
        get() = getOrLoadIconPack()

    suspend fun LauncherContext2.refreshIconShape() {
        // Runs the ALL_ICONS reinit's doInBackground directly in the caller's coroutine instead of
        // starting it.
        coroutineScope {
            ReinitItemInfoTask(
                            this@refreshIconShape,
                            ReinitItemInfoTask.ReinitType.ALL_ICONS,
                            reinitOnStart = false)
                    .doInBackground()
        }
    }

    /**
     * Lets ChoiceSheet populate its builder through populateShapeDialog, with the launcher as
     * receiver.
     */
    private inner class ShapeDialogLambda(private val context: LauncherContext2)
            : (ChoiceSheet<Int>.Builder) -> Unit {

        override fun invoke(k: ChoiceSheet<Int>.Builder): Unit = with(k) {
            with(context) { populateShapeDialog(k) }
        }
    }

    private inner class ShapeChangeListener(
        private val context: LauncherContext2,
        private val currentShape: Int,
        private val currentReshape: Boolean)
            : (Collection<Int>) -> Unit {

        override fun invoke(which: Collection<Int>) {
            // Int.MIN_VALUE is the reshape switch's id, so its presence means the switch is on.
            val reshape = which.contains(Int.MIN_VALUE)
            // The first id other than the switch is the shape. With no shape selected, first
            // throws NoSuchElementException.
            val newShape = which.first { it != Int.MIN_VALUE }

            if (currentShape == newShape && currentReshape == reshape) {
                return
            }

            preferences.edit {
                putInt("dralalio.launcher.key.ICON_SHAPE", newShape)
            }

            preferences.edit {
                putBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", reshape)
            }

            // force is needed because the path may be unchanged when only the reshape toggle
            // changed.
            applyShape(context, force = true)
        }
    }

    private fun LauncherContext2.populateShapeDialog(k: ChoiceSheet<Int>.Builder): Unit = with(k) {
        // All shape previews share one drawer.
        val iconDrawer = newIconLoader()
        setTitleRes(R.string.icon_shape)

        // This also loads the icon pack if it has not been loaded yet.
        if (getOrLoadIconPack() != null) {
            // Show a notice while an icon pack is in use.
            addMessage(R.string.icon_shape_notice)
        }

        // Shape values: 1 = original, 2 = circle, 3 = squircle (default), 4 = rounded rectangle.
        for (shape in listOf(2, 3, 4, 1)) {
            // Shape 1, the system shape, has no preview icon.
            val iconRes = when (shape) {
                2 -> R.drawable.ic_circle_24dp
                3 -> R.drawable.ic_squircle_24dp
                4 -> R.drawable.ic_rounded_rectangle_24dp
                1 -> null
                else -> throw SwitchCaseException(getIconShape())
            }
            // Only the squircle carries the default label; 0 means no description.
            addRadioButton(
                    itemId = shape,
                    titleRes = shapeToStringRes(shape),
                    descriptionRes = if (shape == 3) R.string.option_default else 0,
                    icon = { iconShapeDrawable(iconRes, iconDrawer, this@populateShapeDialog) })
        }

        val currentShape = getIconShape()
        checkItem(currentShape)

        // Int.MIN_VALUE marks the reshape toggle among the shape values.
        val reshape = shouldReshapeNonAdaptive()
        addSwitch(
                itemId = Int.MIN_VALUE,
                titleRes = R.string.icon_shape_reshape_toggle_title,
                descriptionRes = R.string.icon_shape_reshape_toggle_summary,
                initiallySelected = reshape)

        // multiSelect returns the shape and the switch together in one collection.
        onSelectionComplete(
                multiSelect = true,
                onComplete = ShapeChangeListener(this@populateShapeDialog, currentShape, reshape))
    }

    private fun iconShapeDrawable(iconRes: Int?, iconDrawer: IconDrawer, launcherContext: LauncherContext2): Drawable? {
        var drawable: Drawable? = null
        if (iconRes != null) {
            // Tints the shape with the light on-background color, then passes it through the icon
            // renderer without a badge. A null iconRes yields null.
            drawable = ContextCompat.getDrawable(context, iconRes)
            DrawableCompat.setTint(drawable!!, ContextCompat.getColor(context, R.color.on_background_light))
            // The tinted shape is passed through the icon renderer, unbadged.
            drawable = iconDrawer.createBadgedDrawable(drawable, null)
        }
        return drawable
    }
}

/**
 * The icon settings under the name the icon renderer and other callers use.
 */
typealias AdaptiveIconManager = IconPackPrefs

/** [IconPackPrefs.iconRenderer] under its getter's name. */
fun IconPackPrefs.getIconRenderer(): IconDrawer = iconRenderer

/** [IconPackPrefs.iconDensity] under its getter's name. */
fun IconPackPrefs.getIconDensity(): Int = iconDensity
