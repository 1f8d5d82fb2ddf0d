package common

/**
 * Receives the start and the end of a drag on the home scrollbar (ScrollbarPresenter).
 */
interface ScrollNavigator {
    fun onScrollingChanged(scrolling: Boolean)
}
