package dralalio.launcher.text

import app.purchase.ActivityResultHost

/**
 * Shows a changed font: the launcher activity shown now is recreated, so its text views are
 * inflated again and pick up the new typefaces.
 */
internal class FontReloader(private val host: ActivityResultHost) {
    fun reload() {
        host.withActivity { it.recreate() }
    }
}

/** The font reloader of the activities this host hands results to. */
internal val ActivityResultHost.fontReloader: FontReloader
    get() = FontReloader(this)
