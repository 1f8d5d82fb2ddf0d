package app.purchase

import purchase.Feature

/**
 * What asks for the Pro screen: the place of the Pro button (a feature preview, settings, the app
 * details), which the model logs before it opens the screen.
 */
typealias ProActivityRequest = Feature
