package app.purchase

import dralalio.launcher.util.LauncherUtil

/**
 * The billing screens' name for [LauncherUtil.retryBillingOperation]: runs [block] up to [tries]
 * times, waiting [delay] ms (doubling) after each BRException.
 */
suspend fun <T> LauncherUtil.retry(
    tries: Int = Int.MAX_VALUE,
    delay: Long = 500L,
    block: suspend (attempt: Int) -> T,
) = retryBillingOperation(maxAttempts = tries, initialDelayMillis = delay, block = block)
