package dralalio.launcher.notification

/**
 * Holds no state or dependencies, so every instance behaves the same.
 */
private class LogNotificationsCoroutine {
    // Does nothing; the coroutine only completes.
    suspend fun invokeSuspend() {
    }
}
