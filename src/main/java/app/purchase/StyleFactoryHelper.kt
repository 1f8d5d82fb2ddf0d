package app.purchase

import java.util.concurrent.atomic.AtomicLong

object StyleFactoryHelper {
    // Counts down from -1, so generated keys never meet the positive packed keys (type << 32 | id)
    // that fixed rows pass.
    private val lastKey = AtomicLong(0L)

    /**
     * A new key for a list row that has no key of its own (StatefulItem equality is by key).
     */
    fun nextKey(): Long = lastKey.decrementAndGet()
}
