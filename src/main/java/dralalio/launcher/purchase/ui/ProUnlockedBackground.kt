/*
 * Shows the purchase screen once Pro is unlocked: a card that springs out of a cover, a purchase
 * date loaded in the background, and buttons to manage or switch the subscription.
 * ProUnlockedBackground holds the views and spring animators. startAnimation plays the entry
 * sequence (cover elevation, card slide, date fade, header fade), and detachView plays the card
 * and cover back in reverse before the base class detaches. SubscriptionButtonUpdater picks the
 * switch button's label from the active period. The elevated and dateLoaded flags stop raiseCard,
 * stopElevation and loadPurchaseDate from repeating work across lifecycle calls.
 */
package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.SubscriptionPeriod
import app.purchase.applySpringAnimation
import app.purchase.awaitSpringAtRest
import app.purchase.awaitSpringEnd
import app.purchase.listenWindowInsets
import app.purchase.AppUtils
import app.purchase.FlingAnimation
import app.purchase.LauncherLayoutMetrics
import app.purchase.PurchaseUiHelper
import app.purchase.PurchaseView
import app.purchase.ThemeUtils
import app.purchase.ViewProperties
import dralalio.launcher.R
import dralalio.launcher.util.ViewUtils
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Keeps the view clear of the bottom system window inset.
internal object BottomInsetsMarginListener : (View, WindowInsets, Rect, Rect) -> Unit {
    /**
     * The cast needs the parent to supply MarginLayoutParams, or it throws ClassCastException;
     * assigning layoutParams back makes the view lay out again with the new margin.
     */
    override fun invoke(view: View, insets: WindowInsets, before: Rect, after: Rect) {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = insets.systemWindowInsetBottom
        view.layoutParams = params
    }
}

internal class SubscriptionButtonUpdater(
    private val manageSubs: TextView,
    private val purchaseView: PurchaseView,
) {
    /**
     * For any period other than monthly or yearly, including null, the return leaves the whole
     * function, so the button keeps its layout text.
     */
    internal suspend fun updateButtonText() {
        manageSubs.setText(
            when (purchaseView.uiHelper.getBillingRepository().getActivePurchasePeriod()) {
                SubscriptionPeriod.MONTHLY -> R.string.sub_button_upgrade_to_yearly
                SubscriptionPeriod.YEARLY -> R.string.sub_button_downgrade_to_monthly
                else -> return
            }
        )
    }
}

class ProUnlockedBackground(
    view: PurchaseView,
    uiHelper: PurchaseUiHelper
) : PurchaseBackground(view, R.layout.purchase_activity_unlocked), LauncherLayoutMetrics.LayoutListener {
    private val cardView = this.view.findViewById<View>(R.id.card_view)
    private val cardCover = this.view.findViewById<View>(R.id.card_cover)
    private val purchaseDateText = this.view.findViewById<TextView>(R.id.purchase_date_text)
    private val manageSubButton = this.view.findViewById<TextView>(R.id.manage_sub_button)
    private val changeSubPeriodButton = this.view.findViewById<TextView>(R.id.change_sub_period_button)
    private val headerTextView = this.view.findViewById<TextView>(R.id.header_text_view)
    /**
     * Started in create and onStart and stopped in onPause, so it only listens while the screen is
     * active.
     */
    private var controller = TiltController(activity, cardView, container)
    private val coverAnimator =
        FlingAnimation(cardCover, ViewUtils.elevationProperty()).apply { applySpringAnimation(10f, 0.75f) }
    private val cardAnimator =
        FlingAnimation(cardView, ViewProperties.TRANSLATION_Y, 0f).apply { applySpringAnimation(50f, 0.85f) }
    private val elevationAnimator =
        FlingAnimation(cardView, ViewProperties.TRANSLATION_Y, 0f).apply { applySpringAnimation(2f, 0f) }
    /**
     * Lets raiseCard and stopElevation ignore repeated calls, so a second onStart does not restart
     * the elevation spring.
     */
    private var elevated = false
    private var dateLoaded = false

    init {
        // The cover starts flat so that startAnimation's spring visibly raises it.
        cardCover.elevation = 0f

        // Keeps the button above the bottom system inset.
        listenWindowInsets(manageSubButton) { v, insets, _, _ ->
            (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = insets.systemWindowInsetBottom
            v.requestLayout()
        }
        // If the snapshot reports no manageable subscription, neither button is set up and both
        // keep their layout visibility.
        if (model.snapshot.canManageSubscription()) {
            manageSubButton.visibility = VISIBLE
            manageSubButton.setOnClickListener { model.manageSubscription() }

            if (uiHelper.isMonthlySubShown()) {
                changeSubPeriodButton.visibility = VISIBLE
                // The label is set in a coroutine on the activity's lifecycle scope, so the work
                // is cancelled if the activity is destroyed first.
                activity.lifecycleScope.launch {
                    SubscriptionButtonUpdater(changeSubPeriodButton, view).updateButtonText()
                }

                changeSubPeriodButton.setOnClickListener {
                    // Requests the other SKU: a monthly plan maps to the second id, and any other
                    // period, including none, maps to the first.
                    model.tryChangeSubscriptionPeriod(if (model.getActivePurchasePeriod() == SubscriptionPeriod.MONTHLY) model.skuIds.second else model.skuIds.first, activity)
                }
            }
        }
    }

    override fun onLayoutChanged(metrics: LauncherLayoutMetrics) {
        TODO("not implemented")
    }

    private fun raiseCard() {
        if (elevated) return
        elevated = true
        // Scaling by density keeps the kick the same in dp: at density 2 the start velocity is 40.
        elevationAnimator.setStartVelocity(20f * ThemeUtils.getDensityScale(activity))
        elevationAnimator.setStartValue(0f)
    }

    private fun stopElevation() {
        if (!elevated) return
        elevated = false
        elevationAnimator.cancel()
    }

    private fun loadPurchaseDate() {
        if (dateLoaded) return
        activity.launch {
            // Typed Any? so the same variable can hold the raw result and then the formatted
            // string or null. DateFormat.format throws IllegalArgumentException for null or for
            // anything that is not a Date or Number.
            var date: Any? = model.queryEarliestPurchaseDate()
            date = try {
                SimpleDateFormat.getDateInstance().format(date)
            } catch (e: IllegalArgumentException) {
                AppUtils.logError(e, "Cannot format $date")
                null
            }
            purchaseDateText.text = activity.getString(
                    R.string.purchase_pro_date, date)
            dateLoaded = true
        }
    }

    override suspend fun startAnimation() {
        coverAnimator.setStartValue(activity.resources
                .getDimension(R.dimen.elevation_pro_background))
        // The card only appears after the cover's elevation spring has settled.
        coverAnimator.awaitSpringAtRest()

        // Start the card at the cover's position and lift the texts to its elevation.
        cardView.translationY = cardCover.y - cardView.y
        // Gives the cover and texts at least the card's elevation so they draw over the card
        // rather than behind it.
        cardView.elevation.apply {
            cardCover.translationZ = this
            headerTextView.translationZ = this
            purchaseDateText.translationZ = this
            manageSubButton.translationZ = this
            changeSubPeriodButton.translationZ = this
        }

        cardView.visibility = VISIBLE
        cardAnimator.setStartValue(0f)
        cardAnimator.awaitSpringAtRest()

        raiseCard()

        val dateFader = FlingAnimation(purchaseDateText, ViewProperties.ALPHA)
        dateFader.applySpringAnimation(10f)
        dateFader.setStartValue(1f)
        // The date fade is not awaited, so the header starts fading 1.2 s later while the date may
        // still be settling.
        delay(1200)

        val headerFader = FlingAnimation(headerTextView, ViewProperties.ALPHA)
        headerFader.applySpringAnimation(10f)
        headerFader.setStartValue(1f)
        headerFader.awaitSpringAtRest()
    }

    override suspend fun create() {
        controller.startListening()
        loadPurchaseDate()
        // Scales with width, so a 300 px card gets 2400. If the card has not been laid out, its
        // width is 0 and so is the distance.
        cardView.cameraDistance = 8f * cardView.width
        super.create()
    }

    override fun onStart() {
        super.onStart()
        controller.startListening()
        raiseCard()
    }

    override fun onPause() {
        super.onPause()
        controller.stopListening()
        stopElevation()
    }

    override suspend fun detachView() {
        // Sends the card back to the cover's offset and hides it. Only then does the cover drop to
        // zero elevation.
        cardAnimator.setStartValue(cardCover.y - cardView.y)
        cardAnimator.awaitSpringEnd()
        cardView.visibility = GONE

        coverAnimator.setStartValue(0f)
        coverAnimator.awaitSpringEnd()
        super.detachView()
    }

    companion object
}
