package app.purchase

/**
 * The row kinds of the details dialog's action list; DetailsAdapter uses the ordinal as the
 * RecyclerView view type.
 */
enum class DetailsViewType {
    DVT_DEFAULT,
    DVT_DIVIDER,
    DVT_SECONDARY_TEXT,
    DVT_MORE,
    DVT_SWITCH
}
