package app.purchase

import com.android.billingclient.api.JZe5UHjKLwlubLUpYTuEzLn
import kotlinx.coroutines.channels.Channel

/**
 * Each call creates a new unbounded channel, so sends never suspend.
 */
@JvmField
val purchaseUpdatesChannelFactory = {
    Channel<JZe5UHjKLwlubLUpYTuEzLn>(Channel.UNLIMITED)
}
