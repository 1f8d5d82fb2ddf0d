package app.purchase

import android.view.View
import android.widget.TextView
import app.SubscriptionPeriod
import app.purchase.PurchaseUiHelper.PurchaseViewState
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.R

/**
 * Pro screen sheet of the plan states: the plans of [state], each on a button with its store price
 * and period; a tap buys that plan. "View plans" switches to all plans and back.
 */
internal class PlansHandler(tpm: PurchaseView, private val state: PurchaseViewState) :
    PurchaseSheet(tpm, R.layout.purchase_sheet_purchase_plan) {

    private val tertiaryButton = sheetView.findViewById<TextView>(R.id.button_tertiary)
    private val allPlansButton = sheetView.findViewById<TextView>(R.id.button_small_all_plans)

    override fun onSheetDismissed() {
        val (monthly, yearly, lifetime) = viewModel.getPrimarySkuDetails()
        val monthlyPlan = monthly to viewModel::openPrimarySkuDialog
        val yearlyPlan = yearly to viewModel::openSecondarySkuDialog
        val lifetimePlan = lifetime to viewModel::openTertiarySkuDialog
        val plans = when (state) {
            PurchaseViewState.VIEW_SUB_ONLY_YEARLY -> listOf(yearlyPlan)
            PurchaseViewState.VIEW_SUB_MONTHLY_OR_YEARLY -> listOf(monthlyPlan, yearlyPlan)
            PurchaseViewState.VIEW_BUY_SUB_AND_IAP -> listOf(yearlyPlan, lifetimePlan)
            else -> listOf(monthlyPlan, yearlyPlan, lifetimePlan)
        }
        headerTextView?.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_pro_title)
        }
        listOf(primaryButton, secondaryButton, tertiaryButton).zip(plans).forEach { (button, plan) ->
            button?.run {
                visibility = View.VISIBLE
                text = priceText(plan.first)
                setOnClickListener { plan.second() }
            }
        }
        allPlansButton.run {
            visibility = View.VISIBLE
            setText(if (viewModel.isShowAllPlans()) R.string.button_go_back else R.string.purchase_view_plans)
            setOnClickListener { viewModel.toggleShowAllPlans() }
        }
    }

    /** "price / period", or the plain upgrade text while the store has not named the price. */
    private fun priceText(details: SkuDetails?): CharSequence {
        if (details == null) return activity.getString(R.string.upgrade_to_pro)
        val period = when (purchaseState.periodOf(details.subscriptionPeriod)) {
            SubscriptionPeriod.MONTHLY -> R.string.sub_button_period_month
            SubscriptionPeriod.YEARLY -> R.string.sub_button_period
            SubscriptionPeriod.LIFETIME -> R.string.iap_button_period
        }
        return activity.getString(R.string.concatenation_price_with_period, details.price, activity.getString(period))
    }
}
