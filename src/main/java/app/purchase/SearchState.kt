package app.purchase

/**
 * What the search bar shows for the current screen: its text, whether the text can be edited
 * (a search query) or is a fixed title, and the list position past which the bar is shown again.
 */
class SearchState(
    val text: CharSequence,
    val isEditable: Boolean = false,
    val maxLines: Int = Int.MAX_VALUE,
    val targetPosition: Int? = null
)
