/*
 * Builds a coroutine body that acknowledges the given purchase through the model.
 */
package app.purchase

import kotlinx.coroutines.CoroutineScope

internal fun acknowledgePurchaseCoroutine(
    model: PurchaseModel,
    purchase: PurchaseEntitlement
): suspend CoroutineScope.() -> Unit = {
    model.acknowledgePurchase(purchase)
}
