package app.purchase

import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

/**
 * Equality and hash depend only on key, while state holds bit flags and position is fixed at
 * construction.
 */
abstract class StatefulItem(
    @get:JvmName("launcherRoot") protected val launcher: LauncherRoot,
    private val position: Int,
    private val key: Long = StyleFactoryHelper.nextKey()
) {
    private var type = 0
    @get:JvmName("itemContext") protected val context: Context = launcher.context
    private val pager = launcher.homeScreen
    /**
     * A new item starts selected.
     */
    private var state = STATE_SELECTED

    protected abstract fun onShow(holder: TileAdapter.TileViewHolder)

    open fun onBind(holder: TileAdapter.TileViewHolder, source: View) {
    }

    open fun isSameState(other: StatefulItem): Boolean {
        // Compares state and position but not key, so two different items can report the same
        // state.
        return other.getState() == getState() && other.position == position
    }

    open fun isSelected() = (getState() and STATE_SELECTED) == STATE_SELECTED

    open fun hasSameKey(other: StatefulItem): Boolean {
        return key == other.key
    }

    fun getKey() = key

    open fun getState() = state

    open fun onPageChanged(old: Int, new: Int) {
        pager.notifyItemChanged(old)
        pager.notifyItemChanged(new)
    }

    open fun setState(value: Int) {
        state = value
    }

    open fun setSelected(value: Boolean) {
        val current = getState()
        // Only the selected bit changes, so other flags survive: state 3 deselected becomes 2.
        setState(if (value) current or STATE_SELECTED else current and STATE_SELECTED.inv())
    }

    fun setExpanded(value: Boolean) {
        val current = getState()
        setState(if (value) current or STATE_EXPANDED else current and STATE_EXPANDED.inv())
    }

    /** Whether the row hides its item's label (home's HIDE_DESKTOP_LABELS); read when it binds. */
    var hidesLabel = false
        private set

    open fun setLabelHidden(hidden: Boolean) {
        hidesLabel = hidden
    }

    open fun getType() = type

    protected fun getLauncher() = launcher

    fun getPosition() = position

    protected fun getContext(): Context = context

    protected fun getPager() = pager

    protected open fun setType(type: Int) {
        this.type = type
    }

    /** The row was swiped away in the home list; rows that can be dismissed act on it. */
    open fun onSwiped(position: Int, direction: Int) {
    }

    /** The row's layout kind; rows keep it as their position. */
    open val viewType: Int
        get() = getPosition()

    /** The list adapter that shows the row. */
    protected val adapter
        get() = pager

    /** A long press on the row; unless the row handles it, the row gets selected. */
    open fun onLongClick(holder: TileAdapter.TileViewHolder, view: View): Boolean = trySelect()

    /** What the row shows changed ([payload] says what); the row is redrawn. */
    open fun onItemRangeChanged(position: Int, payload: Int) {
        adapter.notifyItemChanged(position)
    }

    /** Whether the row takes taps; rows are enabled unless they say otherwise. */
    open fun isEnabled(): Boolean = true

    open fun defaultScrollbar(): ScrollSection {
        return ScrollSection.noSection
    }

    open fun onClick(holder: TileAdapter.TileViewHolder, source: View): Boolean {
        // Non-clickable and non-shortcut items return false without opening anything.
        if (this !is ClickableItem)
            return false
        val info = (this as ClickableItem).getInfo()
        if (!info.isShortcut)
            return false
        ItemHolder.open(launcher, holder.itemView, info)
        return true
    }

    override fun toString(): String {
        return "BTTD(Ow7v2ymkY/E=${position}, JAM=${key})"
    }

    /**
     * Hashing the key keeps hashCode consistent with equals, which also compares only key.
     */
    override fun hashCode(): Int {
        return LongHasher.hash(key)
    }

    fun updateSelection(section: ScrollSection) {
        setSelected(matches(defaultScrollbar(), section))
    }

    // Selects the item if it is not selected yet; returns whether it changed.
    fun trySelect(): Boolean {
        val selected = !isSelected()
        if (selected)
            setSelected(true)
        return selected
    }

    override fun equals(other: Any?): Boolean {
        return other is StatefulItem && other.key == key
    }

    fun updateVisibility(holder: TileAdapter.TileViewHolder) {
        val selected = isSelected()
        val visible = holder.itemView.visibility == View.VISIBLE
        // Visibility is written only when it differs, and hidden items use INVISIBLE, which keeps
        // their layout space.
        if (selected != visible) {
            holder.itemView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
        // onShow runs on every call while selected, not only when the item becomes visible.
        if (selected) {
            onShow(holder)
        }
    }

    companion object {
        // Bit flags kept in the item state.
        private const val STATE_SELECTED = 1 shl 0
        private const val STATE_EXPANDED = 1 shl 1
    }
}

/** A key's hash, the same as java.lang.Long.hashCode. */
private object LongHasher {
    fun hash(value: Long): Int = java.lang.Long.hashCode(value)
}

/**
 * Whether a row of [section] stays shown while [selected] is picked on the scrollbar: every row
 * while nothing is picked, otherwise only the rows of the picked section.
 */
private fun matches(section: ScrollSection, selected: ScrollSection): Boolean =
    selected.id == ScrollSection.noSection.id || section.id == selected.id

private val AppInfo.isShortcut: Boolean
    get() = isShortcut()
