/*
 * Wraps a few stored shortcut fields as a ShortcutData. Only label, packageName, isDisabled,
 * timestamp, maxAge and shortcutKey have code other than a throw. Every other member throws
 * UnsupportedOperationException, so callers may read only those six.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutData2(id0: Int,
                    private val shortcutId: String,
                    timestamp: Long,
                    private val className: String,
                    rank: Long,
                    private val flags: Int) : ShortcutData {

    override val categories: Set<String>
        get() {
            throw UnsupportedOperationException()
        }

    override val isDynamic: Boolean
        get() {
            throw UnsupportedOperationException()
        }

    override val rank: Int
        get() {
            throw UnsupportedOperationException()
        }

    /**
     * Property initializers see constructor parameters, so this takes the Long rank argument, not
     * the throwing Int rank property above.
     */
    override val timestamp: Long = rank

    override val shortLabel: CharSequence
        get() {
            throw UnsupportedOperationException()
        }

    override fun getDrawable(density: Int): Drawable {
        throw UnsupportedOperationException()
    }

    override val intents: Array<Intent>
        get() {
            throw UnsupportedOperationException()
        }

    override val isVisible: Boolean
        get() {
            throw UnsupportedOperationException()
        }

    override val activity: ComponentName
        get() {
            throw UnsupportedOperationException()
        }

    override val longLabel: CharSequence
        get() {
            throw UnsupportedOperationException()
        }

    override val packageName: String
        get() {
            // Returns the className constructor argument as the package name.
            return className
        }

    override val isEnabled: Boolean
        get() {
            throw UnsupportedOperationException()
        }

    /**
     * Takes the timestamp constructor argument, not the timestamp property.
     */
    override val maxAge: Long = timestamp

    override val isDisabled: Boolean
        get() {
            // The infix and binds tighter than ==, so this tests the bit of value 2. Flags 3 gives
            // 3 and 2 = 2, so the shortcut is disabled; flags 4 gives 0, so it is not.
            return flags and 2 == 2
        }

    override val label: String
        get() {
            return shortcutId
        }

    override val isPinnedByUser: Boolean
        get() {
            throw UnsupportedOperationException()
        }

    override val disabledMessage: CharSequence
        get() {
            throw UnsupportedOperationException()
        }

    override val shortcutKey: String
        get() {
            // Defers to the ShortcutData default implementation.
            return super.shortcutKey
        }

}
