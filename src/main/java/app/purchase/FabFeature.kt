package app.purchase

/**
 * The configurable floating button (tap and swipe actions, icon type, its long-press menu) is a
 * shipped feature, like the shipped switches in FeatureFlags: on. Off, the button is the plain
 * Google button (dralalio.launcher.util.FabFallback).
 */
object FabFeature {
    fun isEnabled(): Boolean = true
}
