package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler

/**
 * The battery source of the at-a-glance line: follows the sticky ACTION_BATTERY_CHANGED
 * broadcast and asks the controller to rebuild its info whenever the shown status changes.
 */
class BatteryMonitor(
    private val controller: AtAGlanceController,
    scheduler: Handler,
    private val context: Context
) {

    /** The battery status as shown: the charge in percent, e.g. "85%". */
    data class BatteryInfo(val text: CharSequence?, val charging: Boolean)

    private var status: BatteryInfo? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update(intent)
        }
    }

    init {
        // The broadcast is sticky, so registering returns the current state at once.
        val current = context.registerReceiver(
            receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, scheduler)
        if (current != null) {
            update(current)
        }
    }

    private fun update(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        val newStatus = if (level < 0 || scale <= 0) {
            null
        } else {
            BatteryInfo("${level * 100 / scale}%", plugged != 0)
        }
        if (newStatus != status) {
            status = newStatus
            controller.rebuildInfo()
        }
    }

    fun getStatus(): BatteryInfo? = status

    fun stop() {
        context.unregisterReceiver(receiver)
    }
}
