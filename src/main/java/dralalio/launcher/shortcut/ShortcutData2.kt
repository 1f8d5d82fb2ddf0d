package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Most ShortcutData members throw UnsupportedOperationException here. Callers may only use
 * getTimestamp, getPackageName, getMaxAge, isDisabled, getLabel and getShortcutKey.
 */
class ShortcutData2(id0: Int,
                    private val shortcutId: String,
                    private val timestamp: Long,
                    private val className: String,
                    private val rank: Long,
                    private val flags: Int) : ShortcutData {

    override fun getCategories(): Set<String> {
        throw UnsupportedOperationException()
    }

    override fun isDynamic(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getIconResId(): Int {
        throw UnsupportedOperationException()
    }

    override fun getTimestamp(): Long = rank

    override fun getShortLabel(): CharSequence {
        throw UnsupportedOperationException()
    }

    override fun getDrawable(density: Int): Drawable {
        throw UnsupportedOperationException()
    }

    override fun getIntents(): Array<Intent> {
        throw UnsupportedOperationException()
    }

    override fun isVisible(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getActivity(): ComponentName {
        throw UnsupportedOperationException()
    }

    override fun getLongLabel(): CharSequence {
        throw UnsupportedOperationException()
    }

    override fun getPackageName(): String {
        return className
    }

    override fun isEnabled(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getMaxAge(): Long {
        return timestamp
    }

    override fun isDisabled(): Boolean {
        // Only the 2 bit counts and the other bits are ignored. Flags 3 or 6 give true; flags 1 or
        // 4 give false.
        return flags and 2 == 2
    }

    override fun getLabel(): String {
        return shortcutId
    }

    override fun isPinnedByUser(): Boolean {
        throw UnsupportedOperationException()
    }

    override fun getDisabledMessage(): CharSequence {
        throw UnsupportedOperationException()
    }

    /**
     * Keeps the ShortcutData default body unchanged.
     */
    override fun getShortcutKey(): String {
        return super.getShortcutKey()
    }

}
