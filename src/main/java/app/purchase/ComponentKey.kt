package app.purchase

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle

/**
 * An activity of an app in one user profile: the key an app item is launched and looked up by.
 */
data class ComponentKey(val component: ComponentName, @get:JvmName("userHandle") val user: UserHandle?) {
    constructor(info: LauncherActivityInfo) : this(info.componentName, info.user)

    constructor(packageName: String, className: String, user: UserHandle?) :
        this(ComponentName(packageName, className), user)

    /** The package and user of the key, with the activity's class name. */
    constructor(model: NotificationKey, className: String) : this(model.packageName, className, model.user)

    val packageName: String
        get() = component.packageName

    val className: String
        get() = component.className

    fun packageName(): String = packageName

    fun user(): UserHandle? = user

    fun component(): ComponentName = component

    fun className(): String = className

    fun getComponentName(): ComponentName = component

    fun getUser(): UserHandle? = user

    /** The package and user, the filter that picks this app's widgets and notifications. */
    fun getFilter(): NotificationKey = NotificationKey(packageName, user)
}

/** The app a launcher-apps call (start, details, find) is made for. */
typealias AppTarget = ComponentKey
