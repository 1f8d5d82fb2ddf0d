package dralalio.launcher.widget

import android.content.pm.PackageManager
import app.purchase.LabelFormatter

/**
 * The widget list screen a [WidgetSection] row belongs to: the package manager the row loads the
 * app's label and icon with, the label formatter that makes its letter-section key, and the
 * bounds its preview height is clamped to.
 */
internal interface CallbackOwner {
    val packageManager: PackageManager
    val resourceHelper: LabelFormatter
    val minPreviewHeight: Int
    val maxPreviewHeight: Int
}
