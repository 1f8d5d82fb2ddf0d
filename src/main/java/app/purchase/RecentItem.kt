package app.purchase

import android.content.ComponentName
import android.os.UserHandle

/**
 * An app placed on another launcher's home screen or dock (RecentItemsLoader); equal for the
 * same component and user, so a set keeps one of each.
 */
data class RecentItem(val component: ComponentName, val user: UserHandle?)
