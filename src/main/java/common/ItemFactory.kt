package common

/**
 * The device's user profiles as the icon code needs them (which handle is the launcher's own
 * profile, the handle stored under a serial number): the launcher's one user-profile helper.
 */
typealias ItemFactory = app.purchase.UserProfiles
