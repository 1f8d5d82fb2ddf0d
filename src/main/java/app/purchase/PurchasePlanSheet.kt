/*
 * Builds a purchase sheet's price buttons and notices from the store's regular and promotion plan
 * entries. Each time onSheetDismissed runs, it shows or hides the help, all-plans and divider
 * buttons, writes a free-trial notice into the header, and may add a tappable note when the
 * promotion's featured price is above the regular one. It then turns three price slots into styled
 * text with buildPriceText and hands them to a subclass's bindPrices. buildPriceText chooses
 * between a regular and a special entry and adds trial, period, reduced-price and discount
 * wording; calculateDiscountPercent compares twelve monthly payments with one yearly payment.
 * Private extensions at the end give the helper's methods the names the sheet uses.
 */
package app.purchase

import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import app.SubscriptionPeriod as PurchasePeriod
import dralalio.launcher.R
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WebBrowser
import com.android.billingclient.api.SkuDetails
import kotlin.math.floor
import app.purchase.ResourceHelper as ColorResources

/**
 * Subclasses supply isSubscriber and bindPrices, and may override isAllPlansEnabled, isPlansMode
 * and isTertiaryShown to change which buttons appear and which entry fills the third price slot.
 */
internal abstract class PurchasePlanSheet(
    purchaseView: PurchaseView,
) : PurchaseSheet(purchaseView, R.layout.purchase_sheet_purchase_plan) {
    private val tertiaryButton =
        sheetView.findViewById<TextView>(R.id.button_tertiary)
    private val helpButton =
        sheetView.findViewById<TextView>(R.id.button_small_help)
    private val allPlansButton =
        sheetView.findViewById<TextView>(R.id.button_small_all_plans)
    private val dividerButton =
        sheetView.findViewById<TextView>(R.id.divider_button_small)
    /**
     * The inherited secondary button doubles as the price view and is the default highlighted
     * button.
     */
    private val priceView = secondaryButton

    private var tertiaryShown = false

    protected open val isAllPlansEnabled = true

    /** The screen's purchase helper: the plans, their prices and the all-plans switch. */
    private val purchaseHost: PurchaseUiHelper
        get() = viewModel

    /**
     * This is computed once, while the sheet is constructed. A later change in the helper's plans
     * does not change it unless a subclass overrides it.
     */
    protected open val isPlansMode: Boolean =
        purchaseHost.hasPlans || purchaseHost.isPlansOnly

    protected val tertiaryTextView: TextView
        get() = tertiaryButton

    /**
     * When this is true and the promotion has no featured entry, the third price slot is built
     * from the second option instead of the featured one.
     */
    protected open val isTertiaryShown: Boolean
        get() = tertiaryShown

    override var highlightedButton: TextView? = priceView

    protected abstract val isSubscriber: Boolean

    override fun onSheetDismissed() {
        // The help button follows isAllPlansEnabled, not isPlansMode. When it is disabled, GONE
        // removes it from the layout.
        if (isAllPlansEnabled) {
            helpButton.visibility = View.VISIBLE
            helpButton.setOnClickListener {
                WebBrowser.openCustomTab(activity, "https://help.vendor.example/article/10-purchase-help")
            }
        } else {
            helpButton.visibility = View.GONE
        }

        if (isPlansMode) {
            allPlansButton.visibility = View.VISIBLE
            // The label follows the current state: "view plans" while the all-plans view is closed
            // and "go back" while it is open. Either way, the click toggles that state.
            allPlansButton.setText(if (!purchaseHost.isPlansOpen)
                R.string.purchase_view_plans
            else
                R.string.button_go_back)
            allPlansButton.setOnClickListener {
                purchaseHost.openPlans()
            }
        } else {
            allPlansButton.visibility = View.GONE
        }

        // The divider only separates the two small buttons, so it shows only when both are
        // visible.
        dividerButton.visibility =
            if (isAllPlansEnabled && isPlansMode) View.VISIBLE else View.GONE

        val isTrialEligible = purchaseHost.purchaseInfo.isTrialEligible

        // Joins the automatic-renewal and cancel strings with the dot concatenation resource. This
        // text goes first, and the trial notice follows it after a newline.
        val freeTrialNoticeSmallText = ResourceText.format(activity,
            R.string.concatenation_dot, R.string.sub_button_renewal_automatic,
            R.string.sub_button_cancel)
        // A user counts as trial-eligible when they never had a subscription; anyone else gets the
        // "already participated" wording.
        val freeTrialNoticeRes = if (isTrialEligible)
            R.string.purchase_free_trial_notice
        else
            R.string.purchase_free_trial_participated_notice
        var freeTrialNotice: CharSequence = ResourceText.format(activity,
            R.string.concatenation_newline, secondRes = freeTrialNoticeRes,
            firstText = freeTrialNoticeSmallText)
        if (!isSubscriber)
            // Non-subscribers get a leading asterisk, which pairs with the trailing asterisk that
            // buildPriceText adds to their non-lifetime price lines.
            freeTrialNotice = activity.getString(R.string.asterisk_at_the_beginning, freeTrialNotice)

        // Nothing happens here when headerTextView is null.
        headerTextView?.run {
            visibility = View.VISIBLE
            text = freeTrialNotice
        }

        val purchasePrices = purchaseHost.prices
        val specialPrices = purchaseHost.specialPrices

        if (specialPrices != null) {
            val purchaseMessage = purchaseState.purchaseMessage
            // The note appears only when the promotion message's text equals this resource string
            // exactly.
            if (purchaseMessage?.message == context.getString(R.string.purchase_pro_release_special)) {
                // A missing special price falls back to Long.MIN_VALUE and a missing regular price
                // to Long.MAX_VALUE. If either is missing, the comparison is false and the note
                // stays hidden.
                val specialPriceMicros = specialPrices.featuredOption?.priceAmountMicros ?: Long.MIN_VALUE
                if (specialPriceMicros >
                    (purchasePrices.featuredOption?.priceAmountMicros ?: Long.MAX_VALUE))
                {
                    // Opens the help article in a custom tab and draws the link text underlined in
                    // the app's blue color resource.
                    val spanListener = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            WebBrowser.openCustomTab(context,
                                "https://help.vendor.example/article/91-price-adjustments-after-release")
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = ColorResources.getColor(context, R.color.niagara_mid_blue)
                            ds.isUnderlineText = true
                        }
                    }

                    val spanBuilder = SpannableStringBuilder()
                    spanBuilder.append(context.getText(R.string.purchase_pro_release_special_permanent_price_decrease))
                    spanBuilder.append(' ')
                    spanBuilder.append(context.getText(R.string.button_tap_to_learn_more), spanListener, 0)

                    val informTextView = sheetView.findViewById<TextView>(R.id.info_text_view)
                    informTextView.run {
                        visibility = View.VISIBLE
                        // LinkMovementMethod is what routes taps to the ClickableSpan; without it
                        // the text only looks like a link.
                        movementMethod = LinkMovementMethod.getInstance()
                        setText(spanBuilder, TextView.BufferType.SPANNABLE)
                    }
                }
            }
        }

        val price1MonthMonthly =
            buildPriceText(purchasePrices.firstOption, specialPrices?.firstOption, false)
        val price1MonthYearly =
            buildPriceText(purchasePrices.secondOption, specialPrices?.secondOption, false)
        // Example: when there is no promotion featured entry and isTertiaryShown is true, the
        // second option is compared against the regular featured entry. Otherwise the featured
        // entry is used.
        val highlightedSkuDetails =
            if (specialPrices?.featuredOption == null && isTertiaryShown)
                purchasePrices.secondOption
            else
                purchasePrices.featuredOption
        // The special side falls back to the regular featured entry. When both sides are that same
        // entry, buildPriceText drops the special side, because the skus match and the price is
        // not lower.
        val priceLifetimeOnly =
            buildPriceText(highlightedSkuDetails,
                specialPrices?.featuredOption ?: purchasePrices.featuredOption,
                true)

        bindPrices(price1MonthMonthly, price1MonthYearly, priceLifetimeOnly)
    }

    abstract fun bindPrices(price1MonthMonthly: CharSequence?, price1MonthYearly: CharSequence?,
                            priceLifetimeOnly: CharSequence)

    /**
     * Returns a label line, then a newline, then a smaller price line. When both entries are null,
     * it returns the plain upgrade string instead. Example: a special entry with the same sku at
     * 7,000,000 micros against a regular one at 10,000,000 micros becomes the effective entry, and
     * the regular one is kept for the reduced-price text.
     */
    private fun buildPriceText(skuDetails: SkuDetails?, specialSkuDetails: SkuDetails?,
                               showFreeWeeks: Boolean): CharSequence {
        // The special entry is dropped only when it matches skuDetails on sku and
        // has a priceAmountMicros value no lower than it. Otherwise it takes precedence.
        val effectiveSpecialSkuDetails = if (specialSkuDetails != null &&
                !(skuDetails != null &&
                        specialSkuDetails.sku == skuDetails.sku &&
                        specialSkuDetails.priceAmountMicros >= skuDetails.priceAmountMicros))
            specialSkuDetails
        else
            null
        val effectiveSkuDetails = effectiveSpecialSkuDetails ?: skuDetails
        // The regular price is only kept when a special price replaced it
        val regularPriceSkuDetails =
            if (specialSkuDetails != null && skuDetails != effectiveSkuDetails)
                skuDetails
            else
                null
        // Only reached when both entries are null.
        if (effectiveSkuDetails == null)
            return context.getString(R.string.upgrade_to_pro)
        // Trial wording is offered only for the featured slot, whose caller passes true, and only
        // to trial-eligible users.
        val hasFreeWeeks = showFreeWeeks && purchaseHost.purchaseInfo.isTrialEligible
        val freeWeeksTextRes = if (hasFreeWeeks) {
            // freeTrialPeriod holds an ISO 8601 duration. Any duration not listed here gets no
            // trial text, so freeText falls back to the plain buy label.
            when (effectiveSkuDetails.freeTrialPeriod) {
                "P1W" -> R.string.sub_button_free_week
                "P2W" -> if (regularPriceSkuDetails?.freeTrialPeriod == "P1W") R.string.sub_button_two_free_weeks_instead_of_one else R.string.sub_button_two_free_weeks
                "P4W2D" -> R.string.sub_button_free_month
                "P8W5D" -> R.string.sub_button_free_two_months
                else -> null
            }
        } else {
            null
        }
        val freeWeeksText = if (freeWeeksTextRes != null)
            context.getText(freeWeeksTextRes) else null
        // When periodOf returns null, SwitchCaseException is thrown, so an entry with an
        // unrecognized billing period aborts building the sheet.
        val purchasePeriod = purchaseState.periodOf(effectiveSkuDetails.subscriptionPeriod)
        val periodTextRes = when (purchasePeriod) {
            PurchasePeriod.MONTHLY -> R.string.sub_button_period_month
            PurchasePeriod.YEARLY -> R.string.sub_button_period
            PurchasePeriod.LIFETIME -> R.string.iap_button_period
            null -> throw SwitchCaseException("null")
        }
        val periodText = context.getString(periodTextRes)
        val freeText = freeWeeksText ?:
            (if (purchasePeriod == PurchasePeriod.LIFETIME) context.getString(R.string.iap_button) else
                context.getString(R.string.sub_button_v2))
        // Needs the same sku with a higher regular price. For example, 10,000,000 micros regular
        // against 7,000,000 micros effective shows both prices and the period.
        val priceTextWithoutPeriod: CharSequence =
            if (regularPriceSkuDetails != null && regularPriceSkuDetails.sku ==
                    effectiveSkuDetails.sku &&
                    regularPriceSkuDetails.priceAmountMicros >
                    effectiveSkuDetails.priceAmountMicros)
                TextWrapper.wrap(context.getString(
                    R.string.concatenation_reduced_price_with_period,
                    regularPriceSkuDetails.price,
                    effectiveSkuDetails.price,
                    periodText), 63)
            else
                context.getString(R.string.concatenation_price_with_period,
                    effectiveSkuDetails.price,
                    periodText)
        // A discount percentage is shown only when the regular and effective entries differ on
        // sku.
        val discountNotice = if (regularPriceSkuDetails != null &&
                regularPriceSkuDetails.sku != effectiveSkuDetails.sku) {
            // Only entries with different skus get here, such as a monthly regular entry replaced
            // by a yearly special one.
            val discountPercent = calculateDiscountPercent(regularPriceSkuDetails, effectiveSkuDetails)
            if (discountPercent > 0)
                activity.getString(R.string.purchase_discount_message,
                    "$discountPercent%")
            else
                null
        } else {
            null
        }
        val priceTextWithoutFreeWeeksPrefix: CharSequence =
            if (discountNotice == null)
                priceTextWithoutPeriod
            else
                context.getString(R.string.concatenation_dot, priceTextWithoutPeriod,
                    discountNotice)
        // The trial template wraps the whole price text, including any discount notice, only when
        // a trial label was chosen.
        val priceText: CharSequence = if (freeWeeksText != null)
            context.getString(R.string.sub_button_price_free_trial,
                priceTextWithoutFreeWeeksPrefix)
        else
            priceTextWithoutFreeWeeksPrefix

        // Lifetime lines never get the asterisk; only recurring lines point at the header notice.
        val bottomLineReversed: CharSequence =
            if (!isSubscriber && purchasePeriod != PurchasePeriod.LIFETIME)
                context.getString(R.string.asterisk_at_the_end, priceText)
            else
                priceText

        // The price line carries a RelativeSizeSpan below 1, so it renders smaller than the label
        // above it.
        return SpannableStringBuilder()
            .append(freeText)
            .append('\n')
            .append(bottomLineReversed, RelativeSizeSpan(0.85714287f), 0)
    }

    /**
     * Returns 0 unless the regular entry is monthly and the other entry is yearly, or when twelve
     * months cost less than the year. The result is floored. Example: 4,990,000 micros monthly
     * gives 59,880,000 for twelve months; with 47,880,000 for the year, 1 − 0.7996 = 0.2004, which
     * gives 20.
     */
    private fun calculateDiscountPercent(regularSkuDetails: SkuDetails?,
                                         skuDetails: SkuDetails?): Int =
        if (regularSkuDetails != null && skuDetails != null &&
            purchaseState.periodOf(regularSkuDetails.subscriptionPeriod) == PurchasePeriod.MONTHLY &&
            purchaseState.periodOf(skuDetails.subscriptionPeriod) == PurchasePeriod.YEARLY) {
            val twelveMonthsPriceMicros = regularSkuDetails.priceAmountMicros * 12
            val fullYearPriceMicros = skuDetails.priceAmountMicros
            if (twelveMonthsPriceMicros < fullYearPriceMicros)
                0
            else
                floor((1.0 - fullYearPriceMicros.toDouble() /
                        twelveMonthsPriceMicros.toDouble()) * 100.0).toInt()
        } else {
            0
        }

    companion object
}

// The purchase helper, its plans and prices under the names the sheet uses.

/** The store has named a price of a plan: there are plans to view. */
private val PurchaseUiHelper.hasPlans: Boolean
    get() = getPrimarySkuDetails().toList().any { it != null }

/** The sheet of all plans is the one shown. */
private val PurchaseUiHelper.isPlansOnly: Boolean
    get() = isShowAllPlans()

/**
 * Read only for the all-plans button label; it is true while the all-plans view is shown.
 */
private val PurchaseUiHelper.isPlansOpen: Boolean
    get() = isShowAllPlans()

/**
 * Flips the helper's all-plans state, so the same call both opens the view and goes back.
 */
private fun PurchaseUiHelper.openPlans() = toggleShowAllPlans()

/**
 * The verification state, read for trial eligibility.
 */
private val PurchaseUiHelper.purchaseInfo: PurchaseModel.Entitlements
    get() = getVerificationState()

/** The store's free trial is for those who never had a subscription. */
private val PurchaseModel.Entitlements.isTrialEligible: Boolean
    get() = !hadSubscription()

/** Monthly, yearly and lifetime plan. */
private val PurchaseUiHelper.prices
    get() = getPrimarySkuDetails()

/** The running promotion's plans; null when none runs. */
private val PurchaseUiHelper.specialPrices
    get() = getSecondarySkuDetails()

/**
 * The model's settings, read as the promotion message whose text the sheet compares.
 */
private val PurchaseModel.purchaseMessage: PromoMessage?
    get() = settings

/**
 * The first entry of a price triple; it fills the first bindPrices argument.
 */
private val Triple<SkuDetails?, SkuDetails?, SkuDetails?>.firstOption get() = first

/**
 * The second entry of a price triple; it fills the second bindPrices argument and may replace the
 * featured slot's entry.
 */
private val Triple<SkuDetails?, SkuDetails?, SkuDetails?>.secondOption get() = second

/** The lifetime plan, the one the sheet features. */
private val Triple<SkuDetails?, SkuDetails?, SkuDetails?>.featuredOption get() = third
