/*
 * Base for the launcher's activities. It binds each activity to the LauncherRoot taken in
 * onCreate, registers it with the root's activity list, navigator, notification center and dialog
 * manager, and removes it from the activity list in onDestroy. Activity and permission results are
 * forwarded to the notification center.
 */
package dralalio.launcher.ui

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.R
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SelectionItem
import dralalio.launcher.util.LauncherUtil

abstract class BaseActivity : ScopedActivity(), DialogHost {
    /**
     * Subclass hook for back presses. Returning true consumes the press; the default false leaves
     * it to the platform.
     */
    open fun interceptBackPress(): Boolean = false

    override lateinit var component: LauncherRoot

    override val ui: BaseActivity
        get() = this

    override var dialog: DialogController<out SelectionItem>? = null

    private val inputMethodManagerLazy =
        LauncherUtil.lazyNone { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    /**
     * Relaunches this same concrete class as the only activity of a new task, since CLEAR_TASK
     * drops the old stack, with a fade animation, then finishes this instance.
     */
    fun restartWithFade() {
        val options =
            ActivityOptions.makeCustomAnimation(this, R.anim.dummy_fade_in, R.anim.fade_out_from_top)
        startActivity(
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            options.toBundle()
        )
        finish()
    }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        component.notificationCenter.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Final so subclasses can only hook in through interceptBackPress, which runs after the
     * open dialog or sheet declines it.
     */
    final override fun onBackPressed() {
        if (component.dialogManager.onBackPressed())
            return
        if (interceptBackPress())
            return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so anything that reads the lateinit component during the
        // superclass's creation finds it set.
        component = LauncherApplication.from(this)
        super.onCreate(savedInstanceState)
        // Added before the boot-state check, so even an activity that finishes at once is in the
        // list, and onDestroy removes it again.
        component.addActivity(this)
        // Activities other than HomeActivity close while the boot state is 0, and return before
        // attaching to the navigator.
        if (this !is HomeActivity && BootManager.readBootState(component.preferences) == 0) {
            finish()
            return
        }
        component.navigator.attach(this)
        component.notificationCenter.register(this)
        // The root's dialogs and sheets show over this activity while it is started.
        component.dialogManager.observeHost(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any dialog still held by this host is dismissed before the activity leaves the root's
        // list.
        dialog?.dismiss()
        component.removeActivity(this)
    }

    final override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty array, as delivered when the request is interrupted, forwards nothing.
        if (permissions.isEmpty()) return
        if (permissions.size != grantResults.size) {
            throw IllegalArgumentException("permissions size (" + permissions.size + " != grantResults size (" + grantResults.size)
        }
        // Each permission is reported on its own: for [CAMERA, RECORD_AUDIO] with results
        // [GRANTED, DENIED], onPermissionResult runs twice, with granted true and then false.
        permissions.forEachIndexed { i, permission ->
            val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
            component.notificationCenter.onPermissionResult(this, requestCode, permission, granted)
        }
    }

    override val inputMethodManager: InputMethodManager
        get() = inputMethodManagerLazy.value
}
