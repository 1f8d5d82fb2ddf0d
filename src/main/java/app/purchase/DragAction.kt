package app.purchase

/**
 * Requests sent to the drag controller of the home list.
 */
enum class DragAction {
    START_DRAG
}
