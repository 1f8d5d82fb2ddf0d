/*
 * An activity that, as soon as it is created, starts this launcher with a fade and then finishes
 * itself.
 */
package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle

import dralalio.launcher.util.LauncherUtil

class SesameConfigActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LauncherUtil.startOwnLauncherWithFade(this)
        finish()
    }
}
