/*
 * Builds a screen that lists an optional promotion, benefit bullets, upcoming-feature bullets
 * marked with a WIP badge, and two buttons that open web pages. Construction fills the adapter,
 * then pushes the list below the toolbar, either at once when the RecyclerView is already laid out
 * or after its first layout through a one-shot listener. The motion layout's top padding follows
 * the system window top inset. The root view starts transparent, fades in during startAnimation
 * and fades out before the superclass teardown runs.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.WindowInsets
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ProLockedAdapter
import app.purchase.PurchaseView
import app.purchase.awaitEndAction
import app.purchase.listenWindowInsets
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.MotionLayoutRubberBandChild
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.util.UrlOpener
import dralalio.launcher.util.ViewUtils

class ProLockedBackground(
    tpm: PurchaseView
) : PurchaseBackground(tpm, R.layout.purchase_activity_locked) {
    /**
     * Property initializers run in declaration order, so this call happens before host reads
     * tpm.component below.
     */
    init {
        tpm.ensureInitialized()
    }

    private val host: LauncherRoot = tpm.component
    val context: Context = host.context

    private val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * Bottom padding captured before the toolbar offset is applied; onVisibilityChanged recomputes
     * from it rather than from the current padding, so repeated calls do not accumulate.
     */
    var bottomInset: Int = 0

    init {
        // Kept invisible until startAnimation fades it in.
        view.alpha = 0f

        val adapter = ProLockedAdapter(host)

        // Item ids are assigned in order, so they shift by one when a promotion is shown
        var itemId = 0
        // The promotion entry yields null when model.settings is null, and listOfNotNull drops it,
        // so the list then begins with the first benefit bullet.
        adapter.submitItems(
            listOfNotNull<ProLockedAdapter.AdapterItem>(
                model.settings?.let { promo ->
                    ProLockedAdapter.PromotionItem(
                        itemId++,
                        promo.message,
                        promo.icon!!,
                        promo.theme.expiresAt
                    )
                },
                ProLockedAdapter.BulletItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_benefit_calendar_and_weather),
                    ProLockedAdapter.TileBadge.BENEFIT
                ),
                ProLockedAdapter.BulletItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_benefit_advanced_customization),
                    ProLockedAdapter.TileBadge.BENEFIT
                ),
                ProLockedAdapter.BulletItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_benefit_new_pro_features),
                    ProLockedAdapter.TileBadge.BENEFIT
                ),
                ProLockedAdapter.BulletItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_benefit_support_development),
                    ProLockedAdapter.TileBadge.BENEFIT
                ),
                ProLockedAdapter.HeadlineItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_upcoming_title)
                ),
                ProLockedAdapter.BulletItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_upcoming_less_distractions),
                    ProLockedAdapter.TileBadge.WIP
                ),
                ProLockedAdapter.BulletItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_upcoming_widgets),
                    ProLockedAdapter.TileBadge.WIP
                ),
                ProLockedAdapter.BulletItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_upcoming_categories),
                    ProLockedAdapter.TileBadge.WIP
                ),
                ProLockedAdapter.HeadlineItem(
                    itemId++,
                    context.getString(R.string.button_learn_more)
                ),
                ProLockedAdapter.ButtonItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_button_all_features)
                ) {
                    UrlOpener.launch(
                        context,
                        "https://help.launcher.example/article/40-pro-features"
                    )
                },
                ProLockedAdapter.ButtonItem(
                    itemId++,
                    context.getString(R.string.purchase_pro_button_announcement)
                ) {
                    UrlOpener.launch(
                        context,
                        "https://blog.launcher.example/announcing-pro"
                    )
                }
            )
        )

        recyclerView.adapter = adapter
        // Before layout the toolbar height reads as zero, so the offset is deferred to the first
        // layout pass; both branches apply the same setup.
        if (!recyclerView.isLaidOut || recyclerView.isLayoutRequested) {
            recyclerView.addOnLayoutChangeListener(
                PaddingLayoutChangeListener(recyclerView, this)
            )
        } else {
            bottomInset = recyclerView.paddingBottom

            val toolbarBackgroundHeight = view.findViewById<View>(R.id.toolbar_background).height

            // Clips only the area above half the toolbar height; with a 112 px toolbar, drawing
            // above y = 56 is hidden, and Int.MAX_VALUE leaves the bottom unclipped.
            recyclerView.clipBounds = Rect(
                0, (toolbarBackgroundHeight / 2f).toInt(),
                recyclerView.width, Int.MAX_VALUE
            )

            // Adds the toolbar height to the existing top padding so the first item starts below
            // it, for example 16 + 112 = 128.
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                toolbarBackgroundHeight + recyclerView.paddingTop,
                recyclerView.paddingRight,
                recyclerView.paddingBottom
            )

            // Resets to the first item after the padding change so the list opens at its top.
            recyclerView.scrollToPosition(0)
        }

        view.findViewById<MotionLayoutRubberBandChild>(R.id.motion_layout).apply {
            listenWindowInsets(InsetsTopPaddingFunction)
            rubberBandLayout = view.findViewById<RubberBandLayout>(R.id.rubber_band_layout)
        }
    }

    override suspend fun startAnimation() {
        super.startAnimation()

        ViewUtils
            .fadeIn(view)
            .awaitEndAction()
    }

    override fun onVisibilityChanged(visibility: Int) {
        // Only the bottom padding changes; left, right and the toolbar-adjusted top are kept.
        val paddingBottom = bottomInset + visibility
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            paddingBottom
        )
    }

    override suspend fun destroyAndWaitForAnimation() {
        // The fade must finish before the superclass teardown runs.
        ViewUtils.fadeOut(view).awaitEndAction()

        return super.destroyAndWaitForAnimation()
    }

    /**
     * Replaces the top padding with the system window top inset instead of adding to it, so
     * repeated inset dispatches give the same result; the padding and margin rectangles are not
     * read.
     */
    private object InsetsTopPaddingFunction : (View, WindowInsets, Rect, Rect) -> Unit {
        override fun invoke(view: View, windowInsets: WindowInsets, padding: Rect, margin: Rect) {
            val top = windowInsets.systemWindowInsetTop
            view.setPadding(
                view.paddingLeft,
                top,
                view.paddingRight,
                view.paddingBottom
            )
        }
    }

    private class PaddingLayoutChangeListener(
        private val recycler: RecyclerView,
        private val background: ProLockedBackground
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // Removed first so the setup runs once; otherwise each later layout would add the
            // toolbar height to the top padding again.
            view.removeOnLayoutChangeListener(this)

            // Read before setPadding below, though only the top padding is changed there.
            background.bottomInset = recycler.paddingBottom

            val toolbarHeight = background.view.findViewById<View>(R.id.toolbar_background).height

            recycler.clipBounds = Rect(
                0, (toolbarHeight / 2f).toInt(),
                recycler.width, Int.MAX_VALUE
            )

            recycler.setPadding(
                recycler.paddingLeft,
                recycler.paddingTop + toolbarHeight,
                recycler.paddingRight,
                recycler.paddingBottom
            )

            recycler.scrollToPosition(0)
        }
    }
}
