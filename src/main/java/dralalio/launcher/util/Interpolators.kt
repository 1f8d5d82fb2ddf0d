package dralalio.launcher.util

/** The standard interpolators, also reachable as [ViewUtils.Interpolators]. */
typealias Interpolators = ViewUtils.Interpolators
