package app.purchase

/**
 * Tutorials a screen can ask the onboarding to show: the onboarding features
 * (MOST_USED_EXPLANATION is HomeScreen's "most used" card).
 */
typealias TutorialType = OnboardingFeature
