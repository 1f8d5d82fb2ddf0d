/*
 * Each call creates a new unbounded channel for billing purchase updates, so sending never
 * suspends.
 */
package app.purchase

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.channels.Channel

@JvmField
val purchaseUpdatesChannelFactory = {
    Channel<Purchase>(Channel.UNLIMITED)
}
