package common

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/**
 * The device's user profiles as the icon code needs them: which handle is the personal (own)
 * profile, and the handle stored under a serial number.
 */
class ItemFactory(context: Context) {
    private val userManager: UserManager = context.getSystemService(UserManager::class.java)

    /** True for the profile this launcher runs in; work and other profiles get a badge. */
    fun isPersonalUser(user: UserHandle): Boolean = user == Process.myUserHandle()

    /** The handle stored under [serial], or null when that profile is gone. */
    fun getUserHandle(serial: Long): UserHandle? = userManager.getUserForSerialNumber(serial)
}
