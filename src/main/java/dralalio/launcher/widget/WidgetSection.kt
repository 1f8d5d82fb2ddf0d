/*
 * Turns one app's widget providers into a list tile, keyed and indexed on the alphabet scrollbar
 * by the app's formatted label. The providers are sorted largest minimum area first, and that
 * first provider drives both the preview and direct creation. Binding creates the widget when
 * there is a single provider, or otherwise opens a screen listing all of them. Showing sizes the
 * preview, then loads its text and images off the main thread.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.view.View
import app.purchase.StatefulItem
import app.purchase.TileAdapter.TileViewHolder
import app.purchase.formatLabel
import app.purchase.logException
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.IconRenderer
import dralalio.launcher.scrollbar.AlphabetScrollItem
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.ViewUtil
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WidgetSection(
    launcher: LauncherRoot,
    private val owner: CallbackOwner,
    private val appInfo: ApplicationInfo,
    infos: List<AppWidgetProviderInfo>,
    private val iconSpec: IconRenderer,
) : StatefulItem(launcher, itemViewType) {

    private val label = appInfo.loadLabel(owner.packageManager)
    val widgetKey = owner.resourceHelper.formatLabel(label)
    private val scrollbarState: ScrollSection = AlphabetScrollItem(widgetKey)

    /**
     * Sorted largest first, so a single-provider app and a multi-provider app both preview their
     * biggest widget.
     */
    private val widgetInfos = infos.sortedWith(WidgetAreaComparator)
    /**
     * The infos list must not be empty, because first() throws on an empty list.
     */
    private val primaryInfo = widgetInfos.first()

    override fun defaultScrollbar(): ScrollSection = scrollbarState

    override fun onBind(holder: TileViewHolder, view: View) {
        // A single provider skips the chooser screen and is created at once.
        when {
            widgetInfos.size == 1 -> launcher.widgets2.requestCreateWidget(
                primaryInfo,
            )

            else -> launcher.homeScreen.switchScreen(
                SecondaryWidgetPreviewScreen(launcher, widgetInfos),
            )
        }
    }

    override fun onShow(holder: TileViewHolder) {
        require(holder is WidgetTileViewHolder)

        // preview height is determined by size of the actual widget
        val metrics = launcher.layoutMetrics
        // Example: minWidth 100, minHeight 300 and density 2 give 200 by 600, a ratio of 3 and a
        // height of 600 × 0.25 × 3 = 450. A wide widget with a ratio below 1 just gets a quarter
        // of its height. The result is then clamped to the owner's bounds.
        val widgetWidth = (primaryInfo.minWidth * metrics.density)
        val widgetHeight = (primaryInfo.minHeight * metrics.density)
        val heightToWidth = widgetHeight / max(widgetWidth, 1f)
        val previewHeight =
            widgetHeight * 0.25 * max(
                1f,
                heightToWidth,
            )
        ViewUtil.setViewHeight(
            holder.previewView,
            previewHeight.toInt().coerceIn(owner.minPreviewHeight, owner.maxPreviewHeight),
        )

        // A weak reference lets a recycled or discarded holder be collected while the load is
        // still running.
        val holderRef = WeakReference(holder)
        holder.startLoading()
        holder.setLoadJob(
            launcher.launch {
                val cb = withContext(Dispatchers.IO) {
                    val badgeText =
                        context.resources.getQuantityString(
                            R.plurals.widgets_amount,
                            widgetInfos.size,
                            widgetInfos.size,
                        )

                    // Falls back to the provider icon when there is no preview image. Any load
                    // failure is logged and leaves the icon null.
                    val previewImage = try {
                        primaryInfo.loadPreviewImage(context, 0) ?: primaryInfo.loadIcon(context, 0)
                    } catch (e: Exception) {
                        e.logException()
                        null
                    }

                    PreviewData(
                        title = label,
                        subtitle = badgeText,
                        icon = previewImage,
                        badge = iconSpec.createBadgedDrawable(
                            appInfo.loadIcon(owner.packageManager),
                            primaryInfo.profile,
                        ),
                    )
                }

                // Skips the update if the load job was cancelled while the IO work ran, for
                // example because the holder was rebound.
                if (isActive) {
                    holderRef.get()?.setPreview(
                        title = cb.title,
                        subtitle = cb.subtitle,
                        icon = cb.icon,
                        badge = cb.badge,
                    )
                }
            },
        )
    }

    private class PreviewData(
        val title: CharSequence,
        val subtitle: CharSequence,
        val icon: Drawable?,
        val badge: Drawable?,
    )

    private object WidgetAreaComparator : Comparator<AppWidgetProviderInfo> {
        /**
         * Subtracting lhs from rhs gives a descending order by area. For example, areas of 40000
         * and 10000 put the 40000 provider first.
         */
        override fun compare(lhs: AppWidgetProviderInfo, rhs: AppWidgetProviderInfo): Int =
            rhs.minWidth * rhs.minHeight - lhs.minWidth * lhs.minHeight
    }

    companion object {

        const val itemViewType = 17
    }
}
