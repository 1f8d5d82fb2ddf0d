package dralalio.launcher.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import app.purchase.ClockWidget
import app.purchase.EventLogger
import app.purchase.NetworkMonitor
import app.purchase.UserProfiles
import dralalio.launcher.scrollbar.ScrollbarHeaders
import app.purchase.HomeEventDispatcher
import app.purchase.LauncherLayoutMetrics
import app.purchase.OnboardingEventBus
import app.purchase.OnboardingManager
import app.purchase.PermissionManager
import dralalio.launcher.icon.IconPackPrefs
import dralalio.launcher.savesystem.Database
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.savesystem.RemoteConfigManager
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import dralalio.launcher.backend.BackendHttpClient
import dralalio.launcher.backend.BackendUrlInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import java.lang.ref.WeakReference

/**
 * Base of the launcher's root object: what the boot loaded (context, the one SharedPreferences,
 * the remote configuration, the database) and the parts that need nothing else. Coroutines of
 * the root run on the main thread until [release].
 */
abstract class LauncherContext(
    dependencies: LauncherRoot.LauncherDependencies
) : CoroutineScope by MainScope() {

    val context: Context = dependencies.context

    /** The launcher's SharedPreferences; the other names below are the same object. */
    val preferences: SharedPreferences = dependencies.preferences
    val prefs: SharedPreferences
        get() = preferences
    val sharedPreferences: SharedPreferences
        get() = preferences
    val settingsPreferences: SharedPreferences
        get() = preferences

    fun prefs(): SharedPreferences = preferences

    fun sharedPreferences(): SharedPreferences = preferences

    /**
     * The same SharedPreferences; LauncherRoot replaces it with its SettingsController, which
     * is built only after LauncherScreen and LauncherContext2, so what runs before it reads
     * [preferences].
     */
    open val settings: SharedPreferences
        get() = preferences

    val database: Database = dependencies.database

    /** The remote configuration; unset keys fall back to the callers' defaults. */
    val remoteConfig: RemoteConfigManager = dependencies.saveManager
    val remoteConfigManager: RemoteConfigManager
        get() = remoteConfig

    val eventLogger = EventLogger(context, preferences)
    val eventDispatcher = HomeEventDispatcher()
    val layoutMetrics = LauncherLayoutMetrics(context, preferences)

    /** The onboarding prompts; LauncherScreen builds them. */
    abstract val onboarding: OnboardingManager

    /** The whole root; LauncherRoot is the only launcher object that is built. */
    val rootScreen: LauncherRoot
        get() = this as LauncherRoot

    /** The device's user profiles (serial numbers, handles, labels). */
    val userProfiles = UserProfiles(context)

    /** The icon settings: icon pack, shape, size and the icon caches. */
    val iconManager = IconPackPrefs(context, preferences, userProfiles)

    /** Asks for runtime permissions; LauncherScreen builds it. */
    abstract val permissionManager: PermissionManager

    /** The dialogs and sheets shown over the launcher's activities; LauncherScreen builds it. */
    abstract val dialogManager: DialogManager

    // The names callers use for members above and for the controllers of the root.
    val dialogs: DialogManager
        get() = dialogManager
    val dialogHost: DialogManager
        get() = dialogManager

    @JvmName("dialogManagerOf")
    fun getDialogManager(): DialogManager = dialogManager

    @JvmName("dialogsOf")
    fun getDialogs(): DialogManager = dialogManager

    @JvmName("dialogHostOf")
    fun getDialogHost(): DialogManager = dialogManager

    @JvmName("contextOf")
    fun getContext(): Context = context

    fun appContext(): Context = context

    fun context(): Context = context

    @JvmName("layoutMetricsOf")
    fun getLayoutMetrics(): LauncherLayoutMetrics = layoutMetrics

    val analytics: EventLogger
        get() = eventLogger

    /** The sizes and insets of the home screen's parts. */
    val dimensions: LauncherLayoutMetrics
        get() = layoutMetrics

    /** The launcher's fonts. */
    val appearance
        get() = rootScreen.textRenderer

    /** The onboarding prompts the screens post and home shows. */
    val eventBus = OnboardingEventBus()

    @JvmName("eventBusOf")
    fun getEventBus(): OnboardingEventBus = eventBus

    /** The home event dispatcher is also the source of the minute ticks. */
    val tickSource: HomeEventDispatcher
        get() = eventDispatcher
    val nudgeManager: HomeEventDispatcher
        get() = eventDispatcher

    val userManager: UserManager
        get() = context.getSystemService(UserManager::class.java)

    fun getUserManagerCompat(): UserManager = userManager

    /** Reads and writes the JSON of the launcher's server answers and requests. */
    val json = Json { ignoreUnknownKeys = true }

    /** Whether and when the network is up. */
    val networkMonitor = NetworkMonitor(context)

    fun getUserFilter(): UserProfiles = userProfiles

    @get:JvmName("userFilterOf")
    val userFilter: UserProfiles
        get() = userProfiles

    fun userContext(): UserProfiles = userProfiles

    fun iconPrefs(): IconPackPrefs = iconManager

    fun getIconFinder(): IconPackPrefs = iconManager

    fun theme() = rootScreen.themeProvider

    /** The installed apps and shortcuts, read through LauncherApps. */
    fun dataSources() = rootScreen.appLoader

    /** The scrollbar's fixed sections (favorites, settings). */
    val scrollbarHeaders = ScrollbarHeaders(context)

    /** The HTTP client of the launcher's server calls. */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(BackendUrlInterceptor(preferences)).build()
    }

    /** The launcher backend's calls, with its sign-in token. */
    val http: BackendHttpClient by lazy { BackendHttpClient(httpClient) }

    val activityResultHost
        get() = rootScreen.notificationCenter
    val activityHolder
        get() = rootScreen.notificationCenter
    val purchaseManager
        get() = rootScreen.navigator
    val calendarManager
        get() = rootScreen.taskRunner
    val locationProvider
        get() = rootScreen.weather
    val feedManager
        get() = rootScreen.actionMenu

    @JvmName("sesameOf")
    fun getSesame() = rootScreen.sesame

    @JvmName("shortcuts2Of")
    fun getShortcuts2() = rootScreen.shortcuts2

    private val callbacks = ArrayList<Callback>()

    private val activities = ArrayList<WeakReference<Activity>>()

    /** The launcher's live activities, oldest first; each BaseActivity adds itself in onCreate. */
    val activityStack: Iterable<WeakReference<out Activity>>
        get() = activities.filter { it.get() != null }

    /** The launcher activity created last that still lives. */
    val currentActivity: Activity?
        get() = activities.lastOrNull { it.get() != null }?.get()

    fun addActivity(activity: Activity) {
        activities.removeAll { it.get() == null }
        activities.add(WeakReference(activity))
    }

    fun removeActivity(activity: Activity) {
        activities.removeAll { it.get() == null || it.get() === activity }
    }

    /**
     * The key that checks the purchase tokens and its id. The app holds none: both stay empty,
     * so no token passes the check.
     */
    val secret: String = ""
    val keyId: String = ""

    /**
     * The clock of the home screen's clock tile and calendar line. It registers with
     * [addCallback], so it stays below [callbacks].
     */
    val clockWidget = ClockWidget(this)

    @JvmName("clockWidgetOf")
    fun getClockWidget(): ClockWidget = clockWidget

    /** [callback] is told when the root is released. */
    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    /** Tells every callback that the root is finished and stops every coroutine of the root. */
    fun release() {
        callbacks.forEach { it.onFinished() }
        callbacks.clear()
        cancel()
    }
}
