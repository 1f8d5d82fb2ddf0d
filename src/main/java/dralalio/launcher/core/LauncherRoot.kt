package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import dralalio.launcher.notification.NotificationHelper
import app.purchase.ActionsManager
import app.purchase.AtAGlanceController
import app.purchase.ContextualProfilesManager
import app.purchase.FeedManager
import common.DrawerController
import app.purchase.HomeScreenController
import common.SettingsController
import common.WallpaperController
import dralalio.launcher.icon.IconPackPicker
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.scrollbar.ScrollbarPresenter
import dralalio.launcher.widget.WidgetManager

class LauncherRoot(dependencies: LauncherDependencies) : LauncherContext2(dependencies) {

    class LauncherDependencies(
        val context: Context,
        val preferences: SharedPreferences,
        val saveManager: RemoteConfigManager,
        val appContainer: LauncherSnapshot,
    ) {
        /**
         * Read once at construction; later changes to appContainer.database are not picked up.
         */
        val database: Database = appContainer.database
    }

    /**
     * Property initializers run top to bottom, so the scrollbar below gets the homeScreen and
     * settings already built above it; keep that order.
     */
    val executors = Executors()
    val widgets2 = WidgetManager.create(this)
    override var settings = SettingsController(widgets)
        private set
    var gestures = AtAGlanceController(this)
        private set
    /** Told of notification changes by the notification listener; hands them to the screens. */
    val notificationHelper = NotificationHelper()
    val notificationHost: NotificationHelper
        get() = notificationHelper
    val notificationTracker: NotificationHelper
        get() = notificationHelper
    var homeScreen = HomeScreenController(this)
        private set
    val drawer = DrawerController(this)
    var scrollbar = ScrollbarPresenter(this, homeScreen, settings)
        private set
    var wallpaper = WallpaperController(this)
        private set
    var shortcuts2 = ActionsManager(this)
        private set
    /** IconPackPicker registers with the default feeds' listeners. */
    val iconPackRegistry: FeedManager
        get() = actionMenu
    val icons = IconPackPicker(this)
    val tasks = ContextualProfilesManager(this)

    /** Where the root's background parts post their work: a handler on the main thread. */
    class Executors {
        val scheduler = Handler(Looper.getMainLooper())
    }

    /** Home's FAB is shown by [settings]. */
    val fabView: SettingsController
        get() = settings

    /**
     * Runs after every property initializer, so initControllers and wallpaper.start see all
     * controllers constructed.
     */
    init {
        homeScreen.initControllers()
        wallpaper.start()
    }

    /**
     * Runs the upgrade steps that need the whole root, then stores [toVersion] as the version.
     */
    suspend fun onVersionUpgraded(fromVersion: Int, toVersion: Int) {
        VersionUpgrader(fromVersion, this, toVersion).invoke()
    }
}
