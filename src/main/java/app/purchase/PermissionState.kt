package app.purchase

/** The outcome of a runtime permission request. */
enum class PermissionState {
    GRANTED,
    DENIED_ONCE,
    DENIED_FOREVER,
    DENIED
}
