/*
 * Turns a stored widget record into a home-screen widget item. The record supplies the id, width
 * percent, height in dp, flags and resize mode, and the provider info supplies the minimum resize
 * sizes. updateSize turns these into pixel layout params and a deferred updateAppWidgetSize on the
 * host view, then marks the size as applied until a setter clears that mark. applyProviderInfo
 * must run before updateSize, because minWidth and minHeight start at zero and updateSize throws
 * on them. reload writes the size and flags back to the database on the IO dispatcher.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.purchase.AppInfo
import app.purchase.ComponentKey
import app.purchase.IconBadge
import app.purchase.ItemInfoId
import app.purchase.PackageUserFilter
import app.purchase.ResourceHelper
import app.purchase.StatefulItem
import common.logError
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.icon.getIconRenderer
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.SwitchCaseException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class LauncherWidgetItem(launcher: LauncherContext, record: WidgetRecord) :
    AppInfo(launcher, PackageUserFilter(launcher, record.packageName, record.profileId), ItemInfoId(record.widgetId, 1)) {

    /**
     * False means the next updateSize must recompute; updateSize sets it true after applying a
     * size, and setStartAligned, setWidthPercent and setHeight clear it.
     */
    private var sizeDirty = false

    /**
     * Taken from record.cellX; updateSize accepts only RESIZE_HORIZONTAL or RESIZE_NONE and throws
     * SwitchCaseException for anything else.
     */
    private var resizeMode: Int = 0
    var sizeHint: Int = 0

    /**
     * Effective height in px, kept at least minHeight, except after setHeight, which sets it
     * directly.
     */
    private var height: Int = 0

    /**
     * The provider's minHeight as given, unclamped; only getMinHeight reads it.
     */
    private var providerMinHeight: Int = 0

    /**
     * Set by applyProviderInfo and zero until then; updateSize throws while minWidth or minHeight
     * is zero.
     */
    private var minHeight: Int = 0
    /**
     * Height from the record in px, before the minHeight floor is applied.
     */
    private var heightPx: Int = 0
    private var minWidth: Int = 0
    private var widthPx: Int = 0

    private var intent: Intent? = null

    /**
     * Share of the usable home width, in percent, that updateSize gives the widget.
     */
    private var widthPercent: Int = 0
    /**
     * Holds the low six bits (FLAG_MASK) and the ALIGN_START bit; loaded from record.cellY and
     * saved by persistFlags.
     */
    private var flags: Int = 0

    /**
     * Holds record.screenId (the app-widget id); bind rejects any record whose id differs.
     */
    private var widgetId: Int = record.screenId

    /**
     * The class of the widget's provider; with the package and user it names the provider.
     */
    private val providerClassName: String = record.className

    init {
        bind(record)
    }

    private fun density() = context.resources.displayMetrics.density

    /**
     * Re-derives height so it never falls below the new minimum, e.g. minHeight 120 with heightPx
     * 90 gives 120.
     */
    private fun updateMinHeight(i: Int) {
        minHeight = i
        height = max(minHeight, heightPx)
    }

    override fun isPersistable() = true

    fun bind(record: WidgetRecord) {
        // Only a record with the same app-widget id can rebind this item; at construction the
        // check always passes because widgetId was just read from that record.
        require(record.screenId == widgetId) { "Widget id doesn't match" }

        this.widthPercent = record.sizePercent
        // cellHeight is in dp here: 100 at density 2.75 gives 275 px.
        heightPx = (record.cellHeight * density()).toInt()
        height = max(minHeight, heightPx)
        flags = record.cellY
        resizeMode = record.cellX
        bind(record.widgetId, record.label, record.description, null, 0, ScrollSection.noSection, 0, 0)
    }

    fun setStartAligned(startAligned: Boolean) {
        // Clearing sizeDirty makes the next updateSize reapply the gravity.
        sizeDirty = false
        flags = if (startAligned) {
            flags or ALIGN_START
        } else {
            flags and ALIGN_START.inv()
        }
    }

    fun getWidgetId(): Int = widgetId

    /**
     * The widget's provider, for looking it up again among the installed providers.
     */
    fun getComponent(): ComponentKey = ComponentKey(model.packageName, providerClassName, model.user)

    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId
    }

    override fun isShortcut() = true

    override fun open(launcherRoot: LauncherRoot, view: View?, item: StatefulItem?, bundle: Bundle?) {
        throw UnsupportedOperationException()
    }

    fun persistFlags() {
        // Writes the whole flags value, alignment bit included, under this item's id.
        app.database.entryRegistry().resize(id.id, flags)
    }

    fun setWidthPercent(widthPercent: Int) {
        this.widthPercent = widthPercent
        sizeDirty = false
    }

    fun applyProviderInfo(providerInfo: AppWidgetProviderInfo) {
        val res = context.resources
        // The larger of the provider and launcher minimums wins: a provider value of 40 px against
        // a 96 px dimen gives 96.
        minWidth = max(providerInfo.minResizeWidth, res.getDimensionPixelSize(R.dimen.widget_min_resize_width))
        // The minimum height is kept within the launcher's min and max resize dimens; coerceIn
        // throws if the min dimen exceeds the max.
        updateMinHeight(clamp(providerInfo.minResizeHeight, res.getDimensionPixelSize(R.dimen.widget_min_resize_height), res.getDimensionPixelSize(R.dimen.widget_max_resize_height)))
        providerMinHeight = providerInfo.minHeight

    }

    /**
     * Floors the requested height at minHeight, which is zero before applyProviderInfo, and caps
     * it at widget_max_resize_height.
     */
    fun clampHeight(h: Int): Int =
            clamp(h, minHeight, context.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height))

    fun getHeight(): Int = height

    /**
     * The widget's height in home rows (virtual cells of widget_virtual_cell_height), rounded up.
     */
    val rowCount: Int
        get() {
            val cell = context.resources.getDimensionPixelSize(R.dimen.widget_virtual_cell_height)
            // Ceiling division: height 250 with a 100 px cell gives (250 + 99) / 100 = 3 rows.
            return (height + cell - 1) / cell
        }

    fun setHeight(height: Int) {
        // Both fields take the value unclamped, so a height below minHeight stays until bind or
        // applyProviderInfo recomputes it.
        this.heightPx = height
        this.height = height
        sizeDirty = false
    }

    /**
     * The secret "resize" command's height for this widget, in px.
     */
    fun setSpanY(height: Int) = setHeight(height)

    /**
     * The secret "resizex" command's width for this widget, in percent of the home width.
     */
    fun setSpanX(widthPercent: Int) = setWidthPercent(widthPercent)

    fun setAlignedLeft(alignedLeft: Boolean) = setStartAligned(alignedLeft)

    /**
     * Stores the size and flags set above in the widget's row; the next layout applies them.
     */
    fun reload() {
        // Runs off the main thread and stores the size before the flags; the caller does not wait
        // for it.
        app.launch(Dispatchers.IO) {
            resizeWidget()
            persistFlags()
        }
    }

    fun getIntent(): Intent? = intent

    fun setIntent(intent: Intent?) {
        this.intent = intent
    }

    fun getResizeMode(): Int = resizeMode

    fun setResizeMode(resizeMode: Int) {
        this.resizeMode = resizeMode
    }

    fun getMinHeight(): Int = providerMinHeight

    /**
     * ALIGN_START lies outside FLAG_MASK, so an item with only that bit set still counts as having
     * no flags.
     */
    fun hasNoFlags(): Boolean = flags and FLAG_MASK == 0

    fun resizeWidget() {
        val sizePercent = widthPercent
        // Converts back to dp, truncated: 275 px at density 2.75 gives 100.
        val heightDp = (height / density()).toInt()
        app.database.entryRegistry().moveRange(id.id, sizePercent, heightDp)
    }

    fun updateSize(rootView: View, hostView: AppWidgetHostView, recalculate: Boolean) {
        // Skips the work once a size is applied, unless recalculate forces it.
        if (!sizeDirty || recalculate) {
            // A zero-width root view is not laid out yet; returning here leaves sizeDirty false so
            // a later call retries.
            if (rootView.width <= 0) {
                RuntimeException("Root view width is zero. Aborting updating widget size").logError()
                return
            }

            if (!(minWidth > 0 && minHeight > 0 && rootView.width > 0 && height > 0)) {
                throw IllegalStateException(
                        "At least one widget dimension is invalid (<= 0): containerWidth=${rootView.width}, minResizeWidth=$minWidth, minResizeHeight=$minHeight, height=$height")
            }

            val rawWidth: Int
            val lp = rootView.layoutParams as ViewGroup.MarginLayoutParams
            // Adds back the current margins to get the full width before the new margins are set,
            // so repeated calls do not shrink it.
            rawWidth = rootView.width + lp.marginStart + lp.marginEnd

            val margins = context.resources.let {
                when (resizeMode) {
                    RESIZE_HORIZONTAL -> {
                        Pair(it.getDimensionPixelSize(R.dimen.tile_horizontalMargin), it.getDimensionPixelSize(R.dimen.tile_horizontalMargin))
                    }
                    RESIZE_NONE -> {
                        Pair(0, 0)
                    }
                    else -> throw SwitchCaseException(resizeMode)
                }
            }

            (rootView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = margins.first
                marginEnd = margins.second
                rootView.layoutParams = this
            }

            // The home layout's horizontal inset is also taken off the usable width.
            val displayWidth = rawWidth - margins.first - margins.second - app.layoutMetrics.horizontalInset
            // Width never drops below minWidth unless the display is narrower: a 1048 px display
            // at 50% gives 524, and a minWidth of 600 raises it to 600.
            widthPx = max((widthPercent / 100f * displayWidth).toInt(), minOf(displayWidth, minWidth))
            val newWidthDp = (widthPx / density()).toInt()

            val newHeightDp = (height / density()).toInt()
            // Handler() binds to the calling thread's Looper, so this must run on a looper thread;
            // the widget gets its new size only after the current message finishes.
            Handler().post(UpdateWidgetSizeRunnable(hostView, newWidthDp, newHeightDp))

            val gravity = if (flags and ALIGN_START == ALIGN_START) {
                Gravity.START
            } else {
                Gravity.CENTER_HORIZONTAL
            }
            // Height is used as stored; only the width is recomputed here.
            hostView.layoutParams = FrameLayout.LayoutParams(widthPx, height, gravity)
            sizeDirty = true

        }
    }

    private class UpdateWidgetSizeRunnable(private val hostView: AppWidgetHostView, private val widthDp: Int, private val heightDp: Int) : Runnable {
        override fun run() {
            // Passes the same value as min and max for both width and height, with no options
            // bundle.
            hostView.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
        }
    }

    override fun getIcon(): Drawable? {
        // The icon is the generic widgets glyph in white on blue, badged for the widget's user,
        // rather than the provider's own icon.
        val resBadge = IconBadge(context, ResourceHelper.getDrawable(context, R.drawable.ic_widgets_24dp), ResourceHelper.getColor(context, R.color.white), ResourceHelper.getColor(context, R.color.niagara_mid_blue))
        return app.iconManager.getIconRenderer().createBadgedDrawable(resBadge, model.user)
    }

    /**
     * Unlike setStartAligned, this leaves sizeDirty unchanged, so a changed ALIGN_START bit shows
     * only after a forced recalculation.
     */
    fun setFlag(flag: Int, active: Boolean) {
        flags = if (active) {
            flags or flag
        } else {
            flags and flag.inv()
        }
    }

    override fun isDraggable() = true

    fun hasFlag(flag: Int) = flags and flag == flag

    fun clearFlags() {
        // Clears the low six bits and keeps ALIGN_START.
        flags = flags and FLAG_MASK.inv()
    }

    private class RemoveWidgetAction(private val root: LauncherRoot) : (SimpleDialogSheet, View) -> Unit {
        override fun invoke(dialog: SimpleDialogSheet, source: View) {
            // Runs as the confirmation action and clears the action menu's home widget.
            root.actionMenu.homeWidget.replace(null)
        }
    }

    override fun onRemove(root: LauncherRoot) {
        openRemoveConfirmation(R.string.dialog_remove_widget, RemoveWidgetAction(root))
    }

    private companion object {
        // Flag bit: align the widget to the start instead of centering it
        const val ALIGN_START = 0x40
        /**
         * Low six bits, the part that hasNoFlags and clearFlags work on.
         */
        const val FLAG_MASK = 0x3f
        const val RESIZE_HORIZONTAL = 0
        const val RESIZE_NONE = 1
    }
}

/**
 * Keeps value within min..max.
 */
private fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
