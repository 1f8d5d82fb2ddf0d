package common

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

object AnimationUtils {
    /**
     * Adds views made by create, or removes views from the end, until group has exactly count
     * children.
     */
    fun ensureChildCount(group: ViewGroup, count: Int, create: () -> View) {
        while (group.childCount < count) {
            group.addView(create())
        }
        while (group.childCount > count) {
            group.removeViewAt(group.childCount - 1)
        }
    }

    /**
     * The view's bounds in screen coordinates.
     */
    fun getScreenBounds(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
