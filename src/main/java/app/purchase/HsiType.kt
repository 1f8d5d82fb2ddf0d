package app.purchase

/**
 * Kinds of home rows that HomeScreen looks for among its rows.
 */
enum class HsiType {
    MOST_USED,
    MOST_USED_INFO
}
