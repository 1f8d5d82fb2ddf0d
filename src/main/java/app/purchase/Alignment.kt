package app.purchase

/**
 * The kind of a home-list row. HomeScreen sorts its rows by kind first, in the order declared
 * here (top of the home list first), and then by the row's position within its kind. The widget
 * stands right below the clock; when it is swapped with the clock, the clock's secondary row
 * (date and calendar only) stands below the widget. NONE is the plain row without alignment.
 */
enum class Alignment {
    PADDING_TOP,
    CLOCK,
    WIDGET,
    CLOCK_SECONDARY,
    INFO,
    MUSIC_PLAYER,
    MUSIC,
    MOST_USED_INFO,
    MOST_USED,
    NONE,
    ALIGN_CENTER
}
