package app.purchase

/** A list screen of the home list (the custom-icon search is one): ScreenBase under that name. */
typealias BaseSettingsItem = ScreenBase
