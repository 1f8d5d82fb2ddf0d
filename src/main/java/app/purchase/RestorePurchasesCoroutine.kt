/*
 * Wraps the model's purchase restore as a coroutine body that returns the restore call's result.
 */
package app.purchase

import kotlinx.coroutines.CoroutineScope

internal fun restorePurchasesCoroutine(model: PurchaseModel): suspend CoroutineScope.() -> Any? = {
    model.restorePurchases()
}
