package app.purchase

import android.view.View
import android.widget.TextView
import app.purchase.PurchaseUiHelper.PurchaseViewState
import dralalio.launcher.R

/**
 * Pro screen sheet of the plan states: the plans of [state], each on a button with its store price
 * and period; a tap buys that plan. "View plans" switches to all plans and back.
 * [PurchasePlanSheet] builds the texts: the free-trial notice and each plan's price text.
 */
internal class PlansHandler(tpm: PurchaseView, private val state: PurchaseViewState) :
    PurchasePlanSheet(tpm) {

    private val tertiaryButton = sheetView.findViewById<TextView>(R.id.button_tertiary)

    override val isSubscriber: Boolean
        get() = viewModel.getVerificationState().hasActiveSubscription()

    override fun bindPrices(price1MonthMonthly: CharSequence?, price1MonthYearly: CharSequence?,
                            priceLifetimeOnly: CharSequence) {
        val (monthly, yearly, lifetime) = Triple(price1MonthMonthly, price1MonthYearly, priceLifetimeOnly)
        val monthlyPlan = monthly to viewModel::openPrimarySkuDialog
        val yearlyPlan = yearly to viewModel::openSecondarySkuDialog
        val lifetimePlan = lifetime to viewModel::openTertiarySkuDialog
        val plans = when (state) {
            PurchaseViewState.VIEW_SUB_ONLY_YEARLY -> listOf(yearlyPlan)
            PurchaseViewState.VIEW_SUB_MONTHLY_OR_YEARLY -> listOf(monthlyPlan, yearlyPlan)
            PurchaseViewState.VIEW_BUY_SUB_AND_IAP -> listOf(yearlyPlan, lifetimePlan)
            else -> listOf(monthlyPlan, yearlyPlan, lifetimePlan)
        }
        listOf(primaryButton, secondaryButton, tertiaryButton).zip(plans).forEach { (button, plan) ->
            button?.run {
                visibility = View.VISIBLE
                text = plan.first
                setOnClickListener { plan.second() }
            }
        }
    }
}
