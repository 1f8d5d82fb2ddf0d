package common

/** The notification rows' holder under the name ExpandableNotificationItem uses. */
typealias ExpandableViewHolder = app.purchase.TileAdapter.ExpandableTileViewHolder
