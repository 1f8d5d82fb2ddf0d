package app.purchase

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/**
 * The user profiles apps are installed in (the main user and work profiles), and the serial numbers
 * the database stores users under.
 */
class UserProfiles(private val context: Context) {
    private val userManager: UserManager = context.getSystemService(UserManager::class.java)

    /** Null when no user has this serial number (any more). */
    fun getUser(serial: Long): UserHandle? = userManager.getUserForSerialNumber(serial)

    fun getUserForSerialNumber(serial: Long): UserHandle? = getUser(serial)

    fun serialNumberFor(user: UserHandle): Long = userManager.getSerialNumberForUser(user)

    fun getProfiles(): List<UserHandle> = userManager.userProfiles

    fun getCurrentUser(): UserHandle = Process.myUserHandle()

    fun currentUser(): UserHandle = getCurrentUser()

    /**
     * Whether apps of the user can run now: the profile is unlocked and not in quiet mode (a work
     * profile that is turned off). Stored as bit 0x400 of the App row's flags.
     */
    fun isUserUnlocked(user: UserHandle): Boolean =
        userManager.isUserUnlocked(user) && !userManager.isQuietModeEnabled(user)

    fun isAllowedUser(user: UserHandle): Boolean = isUserUnlocked(user)

    // The same under the names other callers use (the platform UserManager's among them).

    fun getSerialNumberForUser(user: UserHandle): Long = serialNumberFor(user)

    fun serialFor(user: UserHandle): Long = serialNumberFor(user)

    fun getUserProfiles(): List<UserHandle> = getProfiles()

    fun getUserHandle(): UserHandle = getCurrentUser()

    /** The serial number of the user this launcher runs as. */
    fun getCurrentUserId(): Long = serialNumberFor(getCurrentUser())

    fun getUserForSerial(serial: Long): UserHandle? = getUser(serial)

    /** For a serial number that must name a user; throws IllegalStateException when none has it. */
    fun getUserHandleFor(serial: Long): UserHandle = checkNotNull(getUser(serial)) { "No user with serial number $serial" }

    /** The label as the system shows it for the user, with "Work" added in a work profile. */
    fun labelFor(label: CharSequence, user: UserHandle): CharSequence =
        context.packageManager.getUserBadgedLabel(label, user)

    fun renderLabel(label: CharSequence, user: UserHandle): CharSequence = labelFor(label, user)

    /** The user of a serial number read from another launcher's provider; null if unknown. */
    fun getUserHandle(serial: Long): UserHandle? = getUser(serial)

    /** Whether the user is the one this launcher runs as (not a work profile). */
    fun isPersonalUser(user: UserHandle): Boolean = user == getCurrentUser()

    /**
     * Whether an app of this user is started by a plain intent from this process: the launcher's
     * own user (null stands for it). Apps of other profiles go through LauncherApps.
     */
    fun isEnabled(user: UserHandle?): Boolean = user == null || user == getCurrentUser()
}
