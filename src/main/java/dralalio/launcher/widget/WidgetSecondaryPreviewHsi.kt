/*
 * Builds one tile in the widget preview list for a single provider. Binding asks the launcher to
 * create that widget. Showing sizes the tile from the provider's minimum dimensions within the
 * grid's preview limits, then loads the label and preview on a background dispatcher and sets them
 * on the holder.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.ViewUtil
import app.purchase.StatefulItem
import app.purchase.TextDrawableItem
import app.purchase.TileAdapter
import common.clamp
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WidgetSecondaryPreviewHsi(launcher: LauncherRoot, private val gridMetrics: SecondaryWidgetPreviewScreen,
                                private val providerInfo: AppWidgetProviderInfo)
    : StatefulItem(launcher, 16) {

    companion object {}

    override fun onBind(holder: TileAdapter.TileViewHolder, view: View) {
        launcher.widgets2.requestCreateWidget(providerInfo)
    }

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        require(holder is TextDrawableItem)

        val metrics = launcher.layoutMetrics

        // estimate the preview height from the widget's aspect ratio, clamped to the grid's limits
        val height = providerInfo.minHeight * metrics.density
        // The max with 1f avoids dividing by zero when minWidth is 0. For example, minHeight 80,
        // minWidth 40 and density 2 give height 160, scale 2 and an estimate of 160 before
        // clamping, while a wider widget has scale below 1 and gets half its height.
        val scale = height / max(providerInfo.minWidth * metrics.density, 1f)
        val estHeight = (height * 0.5 * max(1F, scale)).toInt().clamp(
                gridMetrics.minPreviewHeight, gridMetrics.maxPreviewHeight)
        ViewUtil.setViewHeight(holder.itemView, estHeight)

        if (holder.isEmptyText("", null)) return

        val refHolder = WeakReference(holder)
        holder.job = launcher.launch {
            // load label and preview off the main thread
            val (label, drawable) = withContext(Dispatchers.Default) {
                val userLabel = launcher.userProfiles.renderLabel(
                        providerInfo.loadLabel(context.packageManager), providerInfo.profile)

                // Falls back to the provider icon when there is no preview image.
                val preview = providerInfo.loadPreviewImage(context, 0) ?:
                    providerInfo.loadIcon(context, 0)

                userLabel to preview
            }

            // Skips the update if the job was cancelled while loading or the holder has been
            // collected.
            if (isActive) {
                refHolder.get()?.setTextAndDrawable(label, drawable)
            }
        }
    }
}
