package common

/** An app activity in one user profile, under the package name WidgetManager imports it from. */
typealias ComponentKey = app.purchase.ComponentKey
