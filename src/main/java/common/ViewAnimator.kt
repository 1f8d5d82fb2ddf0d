package common

/** The view fades, under the name the pin-item screen calls them by. */
typealias ViewAnimator = dralalio.launcher.util.ViewUtils
