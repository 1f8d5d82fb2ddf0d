/*
 * Returns SdkVersionFlags.isAtLeastApi26 and ignores the launcher context it is given.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.SdkVersionFlags

object FlagPredicate : (LauncherContext) -> Boolean {
    override fun invoke(context: LauncherContext): Boolean {
        return SdkVersionFlags.isAtLeastApi26
    }
}
