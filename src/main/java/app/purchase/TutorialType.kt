package app.purchase

/**
 * Tutorials a screen can ask the onboarding to show.
 */
enum class TutorialType {
    MOST_USED_EXPLANATION
}
