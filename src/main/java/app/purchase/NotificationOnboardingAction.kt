package app.purchase

import android.view.View

/**
 * The "Enable" button of the notification onboarding card: asks for notification dots (through
 * the notification hub's access dialog) unless they are on already, and marks the card seen.
 */
class NotificationOnboardingAction(
    private val builder: DialogChoiceItem.ItemBuilder
) : (DialogChoiceItem, View) -> Unit {

    override fun invoke(item: DialogChoiceItem, view: View) {
        val root = builder.context
        if (!root.notificationCenter.areDotsEnabled()) {
            root.notificationCenter.toggleDots()
        }
        root.controller.addFlag(16L)
    }
}
