package app.purchase

/**
 * The answer to a Tasker/Locale edit with a profile picked in the profiles dialog: a plug-in
 * result with the profile's title as blurb and its bundle (uuid, enable, components).
 */
typealias ContextualProfileEvent = LocaleEditResult
