/*
 * Function object that returns a new AtomicBoolean, initially false, on each call.
 */
package dralalio.launcher.notification

import java.util.concurrent.atomic.AtomicBoolean

internal object AtomicBooleanFactory : () -> AtomicBoolean {

    override fun invoke(): AtomicBoolean {
        return AtomicBoolean()
    }
}
