package app.purchase

/**
 * How a home-list row is placed and which row layout it takes. NONE is the plain row without
 * alignment; the others name the kinds of rows that the home list lays out on their own.
 */
enum class Alignment {
    NONE,
    INFO,
    PADDING_TOP,
    CLOCK,
    CLOCK_SECONDARY,
    MUSIC,
    MUSIC_PLAYER,
    WIDGET
}
