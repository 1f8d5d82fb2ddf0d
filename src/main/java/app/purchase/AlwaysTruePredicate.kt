/*
 * Returns true for every launcher context, so the check always passes.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext

object AlwaysTruePredicate : (LauncherContext) -> Boolean {
    override fun invoke(context: LauncherContext): Boolean = true
}
