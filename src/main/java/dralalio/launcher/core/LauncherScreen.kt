package dralalio.launcher.core

import androidx.lifecycle.MutableLiveData
import app.purchase.FeedManager
import app.purchase.PermissionManager
import app.LauncherModel
import app.purchase.OnboardingManager
import app.purchase.PurchaseModel
import app.purchase.ThemingManager
import app.purchase.UpdateChecker
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.lock_screen.LockScreenController
import dralalio.launcher.notification.NotificationController
import dralalio.launcher.text.CustomFontManager

open class LauncherScreen(
    dependencies: LauncherRoot.LauncherDependencies
) : LauncherContext(dependencies) {

    var notificationCenter = NotificationController(this)
        private set

    /** Asks for runtime permissions through the activities that notificationCenter knows. */
    override val permissionManager = PermissionManager(context, notificationCenter)

    /** Set by the calendar onboarding sheet (1 shown, 2 answered). */
    val onboardingState = MutableLiveData<Long>()

    fun permissions(): PermissionManager = permissionManager

    /**
     * Property initializers run top to bottom, so navigator must stay above controller,
     * textRenderer and lockScreen, which all receive it.
     */
    val navigator = PurchaseModel(this, dependencies.appContainer)
    val controller = OnboardingManager(this, navigator)
    override val onboarding: OnboardingManager
        get() = controller

    /**
     * Gets the preferences and the result host from this class and its base, which are built
     * before it.
     */
    val textRenderer = CustomFontManager(context, preferences, navigator, notificationCenter)

    /**
     * Must stay above actionMenu, which receives it.
     */
    val launcherModel = LauncherModel(this, dependencies.appContainer)
    override val dialogManager = DialogManager(context)
    val actionMenu = FeedManager(this, launcherModel, dependencies.appContainer)
    val themeProvider = ThemingManager.create(this)
    val lockScreen = LockScreenController(this, navigator)
    val backHandler = UpdateChecker(this)
}
