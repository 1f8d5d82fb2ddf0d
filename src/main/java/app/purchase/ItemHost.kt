package app.purchase

/** The launcher's item model that a ChangeTracker applies its changes to. */
typealias ItemHost = app.LauncherModel
