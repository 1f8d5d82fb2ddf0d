package app.purchase

/**
 * Offers onboarding cards: it is posted for a feature, asked whether that card is pending and,
 * while it is, asked to build the card.
 */
interface OnboardingProvider {
    fun isFeaturePending(type: OnboardingFeature): Boolean

    fun createDialog(type: OnboardingFeature, builder: DialogChoiceItem.ItemBuilder): DialogChoiceItem
}
