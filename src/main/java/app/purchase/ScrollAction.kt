package app.purchase

/**
 * Scroll requests for the home list.
 */
enum class ScrollAction {
    SMOOTH_SCROLL_TO_TOP
}
