package dralalio.launcher.util

import android.app.Activity
import android.view.View

/** Looks up the activity's content root, for views found lazily below it. */
class RootViewLookup(private val activity: Activity) : () -> View {
    override fun invoke(): View = activity.findViewById(android.R.id.content)
}
