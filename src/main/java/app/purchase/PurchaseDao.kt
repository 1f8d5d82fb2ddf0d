/*
 * Declares the stored-purchase queries: all rows as LiveData or as a plain list, single-column
 * updates keyed by purchase token, a bulk insert, and JWT updates keyed by SKU.
 */
package app.purchase

import androidx.lifecycle.LiveData

/**
 * Stored Play purchases (table Purchase), keyed by purchase token.
 */
abstract class PurchaseDao {
    abstract fun getAllLive(): LiveData<List<PurchaseEntitlement>>

    abstract fun getAll(): List<PurchaseEntitlement>

    abstract fun updateOrderId(token: String, orderId: String)

    abstract fun updateJwt(token: String, newJwt: String?)

    abstract fun updateSku(token: String, newSku: String)

    abstract fun updateFlags(token: String, newFlags: Int)

    abstract fun updatePurchaseTime(token: String, newPurchaseTime: Long)

    abstract fun updateJwtAndFlags(newJwt: String?, newFlags: Int)

    abstract fun insert(values: List<PurchaseEntitlement>)

    abstract fun updateJwtBySku(sku: String, newJwt: String?)
}
