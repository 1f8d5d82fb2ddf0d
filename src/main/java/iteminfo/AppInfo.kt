package iteminfo

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.ItemInfoId
import app.purchase.NotificationKey
import app.purchase.StatefulItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.ViewUtils
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * A displayable item with a title, a subtitle, an icon and a sort section.
 *
 * Two items are equal when their ids are equal.
 */
abstract class AppInfo(protected val app: LauncherContext, val model: NotificationKey, val id: ItemInfoId) :
    ItemDisplay {

    companion object {
        /** Sorts items by section, then by subtitle, then by id */
        private val nameComparator = NameSortComparator()

        /** Sorts items by section, priority, count, subtitle, then by id */
        private val smartComparator = SmartSortComparator()

        fun getComparator(launcherContext: LauncherContext): Comparator<AppInfo> {
            // The preference defaults to true, so smart sort is used until it is turned off.
            return if (launcherContext.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true)) {
                smartComparator
            } else {
                nameComparator
            }
        }
    }

    internal class SmartSortComparator : Comparator<AppInfo> {
        override fun compare(p0: AppInfo, p1: AppInfo): Int {
            // Section always decides first, so priority and count only reorder items within one
            // section.
            val a = p0.sortKey.compareTo(p1.sortKey)
            if (a != 0) return a

            val b = p1.getPriority() - p0.getPriority()
            if (b != 0) return b

            val c = p1.getCount() - p0.getCount()
            if (c != 0) return c

            val d = p0.subtitle.compareTo(p1.subtitle)
            if (d != 0) return d

            // Last tie-break on id, larger id first, so only items with equal ids compare as 0,
            // which agrees with equals.
            return p1.id.id - p0.id.id
        }
    }

    internal class NameSortComparator : Comparator<AppInfo> {
        override fun compare(p0: AppInfo, p1: AppInfo): Int {
            val a = p0.sortKey.compareTo(p1.sortKey)
            if (a != 0) return a

            val d = p0.subtitle.compareTo(p1.subtitle)
            if (d != 0) return d

            return p1.id.id - p0.id.id
        }
    }

    private var iconLoaded = false
    private var icon: Drawable? = null

    /**
     * Earliest time at which [checkRefreshDue] returns true
     */
    private var nextRefreshTime = 0L

    /** @see getCount */
    private val count = AtomicInteger()

    fun getCount(): Int {
        return count.get()
    }

    /** @see getPriority */
    private val priority = AtomicInteger()

    fun getPriority(): Int {
        return priority.get()
    }

    fun setPriority(priority: Int) {
        this.priority.set(priority)
    }

    override fun getIconDrawable(): Drawable? {
        return icon
    }

    override fun isIconLoaded(): Boolean {
        return iconLoaded
    }

    fun getItemCount(): Int {
        return id.type
    }

    /**
     * Retrieve the icon of this [AppInfo]. This may be expensive.
     */
    abstract override fun getIcon(): Drawable?

    /**
     * Load the icon with [getIcon] in another dispatcher, unless it is already loaded
     */
    suspend fun loadIconAsync(): Drawable? {
        if (isIconLoaded()) {
            return getIconDrawable()
        }

        // getIcon may be expensive, so it runs on a different dispatcher than the caller.
        val loaded = withContext(Dispatchers.IO) { getIcon() }
        setIcon(loaded)
        // The icon is marked loaded even when getIcon returned null, so a missing icon is not
        // fetched again. bind, by contrast, treats null as not loaded.
        setIconLoaded(true)
        return getIconDrawable()
    }

    open fun isInteractive(): Boolean = true

    open fun isSelectable(): Boolean = false

    /**
     * True if this [AppInfo] can be persisted, see [persist]
     */
    open fun isPersistable(): Boolean = false

    open fun isMovable(): Boolean = false

    open fun isDraggable(): Boolean = false

    override fun isShortcut(): Boolean = false

    /**
     * Check if refresh is due. If it is, the next refresh time is set to 30 minutes after the given time
     * @return true if refresh is due
     */
    fun checkRefreshDue(time: Long): Boolean {
        if (time >= nextRefreshTime) {
            // 1800000 ms is 30 minutes, counted from the given time and not from the previous
            // schedule. Since nextRefreshTime starts at 0, the first call with a non-negative time
            // is always due.
            nextRefreshTime = time + 1800000L
            return true
        }

        return false
    }

    open fun onRemove(root: LauncherRoot) {
        // Subclasses that can be removed must override this. The default always throws.
        throw UnsupportedOperationException()
    }

    fun getKey(): String {
        return model.packageName
    }

    /** The item's app package. */
    val packageName: String
        get() = model.packageName

    /** The item's package and user, as the notification changes name them. */
    val packageUserKey: NotificationKey
        get() = model

    /**
     * Does nothing by default.
     */
    open fun onBoundsChanged(root: LauncherRoot, bounds: Rect, logInfo: Bundle?) {

    }

    /**
     * Open this item. If no [logInfo] is given, it is made from [context].
     */
    abstract fun open(root: LauncherRoot, context: View? = null, item: StatefulItem? = null, logInfo: Bundle? = ViewUtils.createLaunchOptions(context))

    /**
     * Set the icon on [target], loading it first if it isn't loaded yet.
     */
    fun setImageAsync(target: ImageTarget) {
        if (isIconLoaded()) {
            target.setImage(getIconDrawable())
        } else {
            // The job is handed to the target so the target can cancel it.
            target.addJob(app.launch {
                loadIconAsync()

                // If the job was cancelled while the icon loaded, the target is not called back.
                if (isActive) {
                    target.onImageLoaded(getIconDrawable())
                }
            })
        }
    }

    fun getSubtitle(): String {
        return subtitle
    }

    override fun getTitle(): CharSequence {
        return title
    }

    fun getTitleText(): String {
        return title
    }

    private lateinit var title: String
    private lateinit var subtitle: String
    private var rank: Int = 0
    open lateinit var sortKey: ScrollSection
        protected set

    protected val context = app.context

    /** Set the values of `this` item; [itemId] must match [id] */
    protected fun bind(
        itemId: Int,
        title: String,
        subtitle: String,
        icon: Drawable?,
        rank: Int,
        key: ScrollSection,
        priority: Int,
        count: Int
    ) {
        // A mismatched id throws IllegalArgumentException before any field is changed.
        require(itemId == this.id.id) { "id doesn't match: $itemId vs ${this.id.id}" }

        this.title = title
        this.subtitle = subtitle
        this.rank = rank
        this.sortKey = key
        this.priority.set(priority)
        this.count.set(count)

        // The icon only counts as loaded if there is one
        this.setIcon(icon)
        // A null icon leaves the item unloaded, so the next loadIconAsync or setImageAsync still
        // calls getIcon.
        this.setIconLoaded((this.getIconDrawable() != null))
    }

    fun persist(): AppInfo {
        // The id is validated before the persistable check. The same instance is returned for
        // chaining.
        id.validated()
        check(isPersistable()) { "ItemInfo can only be persisted if isPersistable is set to true" }
        return this
    }

    fun getRank(): Int {
        return this.rank
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Equality uses only the id, which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppInfo) return false

        return id == other.id
    }

    override fun toString(): String {
        return "$title($id)"
    }

    open fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    open fun setIconLoaded(loaded: Boolean) {
        this.iconLoaded = loaded
    }

    protected fun openRemoveConfirmation(messageRes: Int, onConfirm: (SimpleDialogSheet, View) -> Unit) {
        app.launch {
            // The icon is loaded before the sheet is built, so the sheet opens with it. It may be
            // null.
            val ic = loadIconAsync()

            app.dialogManager.showSheet {
                setTitleOverride(getTitleText())
                setSecondaryIcon(ic, false)
                setMessageRes(messageRes)
                setPositiveButton(R.string.button_okay) { sheet, v -> onConfirm(sheet, v!!) }
                setCancelButton()
            }
        }
    }

    /**
     * Log that this item was opened
     */
    protected fun openDefault(root: LauncherRoot, item: StatefulItem?) {
        app.eventLogger.trackItemOpened(root, this, item)
    }
}
