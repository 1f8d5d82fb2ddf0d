package app.purchase

import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.LauncherContext

// Serves as the key (packageName, user) for notifications.
class NotificationKey {
    // Package name of the app the notification belongs to.
    var packageName: String
        private set

    // User the notification belongs to.
    var user: UserHandle?
        private set

    /**
     * Empty package name and null user, meant to be filled in later by fromNotification.
     */
    constructor() : this("", null)

    constructor(notification: StatusBarNotification) : this(notification.packageName, notification.user)

    constructor(context: LauncherContext, entry: AppSetting) :
        this(entry.packageName, context.userProfiles.getUser(entry.user))

    constructor(context: LauncherContext, packageName: String, userSerial: Long) :
        this(packageName, context.userProfiles.getUser(userSerial))

    constructor(packageName: String, user: UserHandle?) {
        this.packageName = packageName
        this.user = user
    }

    /**
     * Takes the package name and user from the given notification.
     *
     * @param statusBarNotification Notification to read from
     */
    fun fromNotification(statusBarNotification: StatusBarNotification) {
        // This changes equals and hashCode, so a key must not be mutated while it sits in a
        // hash-based collection.
        packageName = statusBarNotification.getPackageName()
        user = statusBarNotification.getUser()
    }

    override fun equals(other: Any?): Boolean {
        // Two null users count as equal, so keys without a user still match on package name alone.
        return if (this === other) true else if (other !is NotificationKey) false else packageName == other.packageName && user == other.user
    }

    override fun hashCode(): Int {
        var result: Int = packageName.hashCode()
        // A null user adds 0, so the hash is then 31 times the package name's hash.
        result = 31 * result + if (user != null) user!!.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return "HQbpxxy6dsE8fkY(" +
                "PQbpxxy6dtoudlE='" + packageName + '\'' +
                ", OBTv3jW8ffAjfg=" + user +
                ')'
    }
}
