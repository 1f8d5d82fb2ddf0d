package app.purchase

/**
 * Header of a list screen: its text and the number shown with it.
 */
class SummaryInfo(
    val text: CharSequence,
    val count: Int
)
