/*
 * Contract for registering icon resources and getting their drawables by id, through either a
 * suspending or a plain call; both may return null.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable

interface IconLoader {
    fun addEntry (entry: IconResource)
    suspend fun loadDrawable(id: Int): Drawable?
    fun getDrawable(id: Int): Drawable?
}
