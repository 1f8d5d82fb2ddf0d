/*
 * Splits purchase entitlements into valid and invalid lists in one pass. A purchased, unrefunded,
 * unlocked subscription that has a token is checked next. Unless device checks are skipped, the
 * token must parse as a JWT, pass verifyToken and be unexpired within an hour of leeway. Its sku
 * must also map to a known product id.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.DIDException
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SIException
import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT
import common.logError

object PurchaseVerifier {
    class VerificationResult(
        val all: List<PurchaseEntitlement>,
        val valid: List<PurchaseEntitlement>,
        val invalid: List<PurchaseEntitlement>
    )

    fun verifyPurchases(
        model: PurchaseModel,
        launcherContext: LauncherContext,
        purchases: List<PurchaseEntitlement>,
        skipDeviceIdVerification: Boolean = false
    ): VerificationResult {
        /**
         * The value is read only inside the token check, so with skipDeviceIdVerification it is
         * never read.
         */
        val keyHolder = LauncherUtil.lazyNone {
            SignatureAlgorithm.createKeyHolder(launcherContext.secret, launcherContext.keyId)
        }

        val result = ArrayList<PurchaseEntitlement>(purchases.size)
        val invalid = ArrayList<PurchaseEntitlement>(0)
        for (item in purchases) {
            // Items that fail this filter go into neither valid nor invalid and appear only in
            // all.
            if (item.isPurchased && !item.isRefunded && item.isSubscription && !item.isLocked) {
                val t = item.jwt ?: continue
                if (!skipDeviceIdVerification) {
                    val jwt = try {
                        JWT(t).let {
                            verifyToken(it, keyHolder.value)
                            // Expired tokens are skipped without being marked invalid
                            if (it.isExpired(3600L)) null else it
                        }
                    } catch (e: Exception) {
                        // Every exception marks the item invalid, and each kind except
                        // DIDException is logged.
                        if (e is DecodeException || e is SIException) {
                            e.logError()
                        } else if (e !is DIDException) {
                            e.logError()
                        }
                        invalid.add(item)
                        null
                    }
                    if (jwt == null) {
                        continue
                    }
                }
                // This check runs even when token checks are skipped, so an unknown sku always
                // goes to invalid.
                if (model.parseProductId(item.sku) == null) {
                    invalid.add(item)
                    IllegalStateException("Unknown item").logError()
                    continue
                }
                result.add(item)
            }
        }
        /**
         * all is the input list as given, including items that were filtered out or skipped.
         */
        return VerificationResult(purchases, result, invalid)
    }
}
