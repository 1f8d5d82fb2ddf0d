package common

/** The same thing as [app.purchase.LayoutHost]. */
typealias LayoutHost = app.purchase.LayoutHost
