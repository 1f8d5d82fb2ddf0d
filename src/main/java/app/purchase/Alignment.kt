package app.purchase

/**
 * The kind of a home-list row. HomeScreen sorts its rows by kind first, in the order declared
 * here (top of the home list first), and then by the row's position within its kind.
 */
enum class Alignment {
    PADDING_TOP,
    CLOCK,
    CLOCK_SECONDARY,
    INFO,
    MUSIC_PLAYER,
    MUSIC,
    MOST_USED_INFO,
    MOST_USED,
    NONE,
    WIDGET,
    ALIGN_CENTER
}
