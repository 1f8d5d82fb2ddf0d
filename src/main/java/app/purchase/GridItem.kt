package app.purchase

/**
 * Marks the home-list rows laid out on the grid (clock, media player, widget icon, dialog choice).
 */
interface GridItem
