package app.purchase

/**
 * The onboarding cards on home. A provider posts a feature; while the provider says the feature
 * is pending (OnboardingProvider.isFeaturePending) the bus keeps one request for it and tells the
 * listener (the home screen, which shows the provider's card); posting a feature that is no longer
 * pending withdraws its card. A listener set later finds the open requests in [pendingRequests].
 */
class OnboardingEventBus {

    interface Listener {
        fun onTutorialRequested(request: TutorialRequest)

        fun onTutorialDismissed(request: TutorialRequest)
    }

    private var listener: Listener? = null
    private val requests = LinkedHashMap<OnboardingFeature, TutorialRequest>()

    val pendingRequests: List<TutorialRequest>
        get() = ArrayList(requests.values)

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun post(type: OnboardingFeature, provider: OnboardingProvider) {
        if (provider.isFeaturePending(type)) {
            if (type in requests) return
            val request = TutorialRequest(type, provider)
            requests[type] = request
            listener?.onTutorialRequested(request)
        } else {
            dismiss(type)
        }
    }

    fun request(type: OnboardingFeature, provider: OnboardingProvider) = post(type, provider)

    fun dismiss(type: OnboardingFeature) {
        val request = requests.remove(type) ?: return
        listener?.onTutorialDismissed(request)
    }
}

/**
 * One open onboarding card: the feature and the provider that builds the card. The card
 * (DialogChoiceItem) gets the request as its builder's settings and reads the feature as mode.
 */
class TutorialRequest(private val type: OnboardingFeature, private val provider: OnboardingProvider) {
    fun type() = type

    fun provider() = provider

    val mode: OnboardingFeature
        get() = type

    val textAppearance: OnboardingProvider
        get() = provider
}

/** DialogChoiceItem.ItemBuilder's name for the request its card is built for. */
typealias AppSettings = TutorialRequest

/** HomeScreen's name for an onboarding card in the home list. */
typealias TutorialHsi = DialogChoiceItem

/** The feature whose card this is. */
fun DialogChoiceItem.tutorialType(): OnboardingFeature = mode
