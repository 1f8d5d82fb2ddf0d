/*
 * Forwards launch option bundles to ViewUtils.
 */
package dralalio.launcher.util

import android.content.Context
import android.os.Bundle
import android.view.View

/** Activity launch option bundles; see [ViewUtils]. */
object Bundles {
    /**
     * Null for a null view, else a scale-up from its bounds.
     */
    fun makeActivityOptions(view: View?): Bundle? = ViewUtils.getViewOptions(view)

    fun makeDefaultActivityOptions(context: Context): Bundle = ViewUtils.getDefaultOptions(context)
}
