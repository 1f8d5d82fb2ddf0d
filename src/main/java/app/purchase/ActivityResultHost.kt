package app.purchase

import android.app.Activity
import android.content.Intent
import java.lang.ref.WeakReference

/**
 * Hands the activity results and permission results of the launcher's activities to the listeners
 * that asked for them, and gives access to the activity registered last.
 */
open class ActivityResultHost {

    interface ResultListener {
        /** Returns whether the result was handled. */
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

        /** Called once for each permission of a request; returns whether it was handled. */
        fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean = false
    }

    private val listeners = ArrayList<ResultListener>()
    private var activityRef: WeakReference<Activity>? = null

    /** Remembers [activity] as the current one. */
    open fun register(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun getActivity(): Activity? = activityRef?.get()

    /** Runs [block] with the current activity, if one is registered and alive. */
    fun withActivity(block: (Activity) -> Unit) {
        getActivity()?.let(block)
    }

    fun addListener(listener: ResultListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun addResultListener(listener: ResultListener) = addListener(listener)

    fun removeListener(listener: ResultListener) {
        listeners.remove(listener)
    }

    /** Offers the result to each listener in turn until one handles it. */
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in ArrayList(listeners)) {
            if (listener.onActivityResult(activity, requestCode, resultCode, data)) return
        }
    }

    /** Offers the permission result to each listener in turn until one handles it. */
    open fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) {
        for (listener in ArrayList(listeners)) {
            if (listener.onPermissionResult(activity, requestCode, permission, granted)) return
        }
    }
}
