package common

/** The (package, user) key of notifications and items: the same thing as [app.purchase.NotificationKey]. */
typealias PackageUserFilter = app.purchase.NotificationKey
