/*
 * Hosts the launcher's home screen: it inflates the home layout, wires the list, its scrollbar,
 * the search bar and the floating button, and keeps them placed around the system bar insets.
 * onCreate binds the views and registers this activity with preferences, the navigator, the layout
 * metrics and several LiveData sources, and onDestroy undoes those registrations. Inset layout
 * waits for the first global layout: until onGlobalLayout sets layoutReady, the inset and
 * layout-change callbacks do nothing, and after that applyInsets moves the guidelines, scrims,
 * padding and fade sizes. Status bar hiding combines a preference, the purchase state and a flag
 * set by callers, and a minute tick receiver is registered from onStart to onStop.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.IBinder
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.edit
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.purchase.Clamp
import app.HomePresenter
import app.purchase.LauncherLayoutMetrics
import app.LifecycleHelper
import app.PluginIntents
import app.purchase.PurchaseModel
import app.purchase.RecyclerScrollController
import app.purchase.TouchHandler
import app.getToggleDimen
import dralalio.launcher.R
import dralalio.launcher.dialog.ScreenKind
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.ViewUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The activity serves as its own listener for window insets, root layout changes, the first global
 * layout and preference changes, and onCreate registers it for each of these.
 */
class HomeActivity :
    ImmersiveLauncherActivity(),
    ViewTreeObserver.OnGlobalLayoutListener,
    View.OnApplyWindowInsetsListener,
    PurchaseModel.PurchaseListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    View.OnLayoutChangeListener {

    private lateinit var bottomGuideline: Guideline
    private lateinit var fab: FloatingActionButton
    private lateinit var homePresenter: HomePresenter
    lateinit var listController: ScrollbarController
    lateinit var lifecycleHelper: LifecycleHelper
        private set
    private lateinit var insetsHelper: LauncherLayoutMetrics
    /**
     * Set only through setStatusBarHidden, and it forces the status bar hidden whatever the
     * preference says.
     */
    private var hideStatusBar = false
    /**
     * Stays false until the first onGlobalLayout, so insets are never applied to views that have
     * not been measured yet.
     */
    private var layoutReady = false
    lateinit var rootView: ViewGroup
    private lateinit var scrimViewBottom: View
    private lateinit var scrimViewTop: View
    private lateinit var scrollView: ScrollbarView
    private lateinit var scrollbarHandle: ScrollbarHandle
    lateinit var scrollController: RecyclerScrollController
    private lateinit var peekController: SearchBarController
    private lateinit var topGuideline: Guideline
    /**
     * Tracked so that onNewIntent can tell a Home press on a focused home screen from one that
     * brings home back from another app.
     */
    private var windowFocused = false

    /** Dialogs go into the frame laid over home's views, so that they cover home. */
    override val container: ViewGroup
        get() = rootView.findViewById(R.id.dialog_container)

    /** The frame of the home views, for overlays added over them. */
    val contentFrame: ViewGroup
        get() = rootView

    override val priority: ScreenKind
        get() = ScreenKind.HOME

    // The navigation bar is hidden as well while the status bar is hidden
    override val extraFlags: Int
        get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or (if (hideStatusBar) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else 0)

    /**
     * Null until the window has a decor view, because peekDecorView does not create one.
     */
    val windowToken: IBinder?
        get() = window.peekDecorView()?.windowToken

    /**
     * Each observer skips null values, so a LiveData that has not produced a value yet leaves the
     * list, scrollbar and button as they are. It must run after bindViews, since it reads
     * listController, peekController and scrollController.
     */
    private fun observeViewModel() {
        val scrollbarModel = launcher.scrollbar
        scrollbarModel.getItems().observe(this, Observer { scrollbarEntries ->
            if (scrollbarEntries != null) {
                listController.setSections(scrollbarEntries)
            }
        })
        scrollbarModel.getVisible().observe(this, Observer { visible ->
            if (visible != null) {
                listController.setAlwaysVisible(visible)
            }
        })
        launcher.settings.bind(this, fab)
        // A wallpaper palette recolours the scrollbar handle, the search bar and the floating
        // button together.
        launcher.themeProvider.wallpaperLiveData.observe(this, Observer { palette ->
            if (palette != null) {
                listController.moveHandle(palette.primaryColor, palette.titleTextColor)
                peekController.applyTheme(palette)
                launcher.settings.applyTo(fab, palette)
            }
        })
        val dispatcher = launcher.nudgeManager.dispatcher
        dispatcher.drawerOpenState.observe(this, Observer { canNudge ->
            if (canNudge != null) {
                scrollController.isAlwaysVisible = canNudge
            }
        })
        dispatcher.attach(this)
    }

    /**
     * When allow_rotation is true, the request leaves orientation to the system; when it is false,
     * the request ignores the sensor.
     */
    private fun setOrientationLock(enabled: Boolean) {
        requestedOrientation =
            if (enabled) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    }

    /**
     * Due to operator precedence this reads (preference and Pro) or hideStatusBar, so a caller's
     * hide request works even without the preference or Pro.
     */
    private fun updateStatusBar() {
        setFullscreen(
            launcher.prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false) && launcher.navigator.getActionMenu()
                .isOpen || hideStatusBar
        )
    }

    /**
     * Guideline params are reassigned only when the inset really changed, which avoids extra
     * layout passes. Example with topInset 24: the top scrim becomes 60 before Clamp.clamp with
     * the gesture inset, and the top fade size becomes 36.
     */
    private fun applyInsets() {
        val topInset = insetsHelper.getTopInset()
        val bottomInset = insetsHelper.getBottomInset()
        val guidelineTopParams = topGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (guidelineTopParams.guideBegin != topInset) {
            guidelineTopParams.guideBegin = insetsHelper.getTopInset()
            topGuideline.layoutParams = guidelineTopParams
        }
        val guidelineBottomParams = bottomGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (guidelineBottomParams.guideEnd != bottomInset) {
            guidelineBottomParams.guideEnd = insetsHelper.getBottomInset()
            bottomGuideline.layoutParams = guidelineBottomParams
        }
        // The bottom padding is the bottom inset plus 8 dp, passed through Clamp.clamp with the
        // gesture inset. For example, inset 48 at density 2.75 gives 48 + 22 = 70 before clamping.
        val bottomScrollInset = Clamp.clamp(
            bottomInset + (8 * insetsHelper.getDensity()).toInt(),
            insetsHelper.getBottomGestureInset()
        )
        val topScrollInset = Clamp.clamp((topInset.toDouble() * 2.5).toInt(), insetsHelper.getGestureTopInset())
        scrollController.setPadding(topInset, bottomScrollInset)
        val topScrimParams = scrimViewTop.layoutParams
        topScrimParams.height = topScrollInset
        scrimViewTop.layoutParams = topScrimParams
        // A bottom scrim is only needed for navigation bars taller than the gesture bar
        val hasBottomScrim = bottomInset > getToggleDimen(R.dimen.max_gesture_nav_bar_size)
        scrimViewBottom.visibility = if (hasBottomScrim) View.VISIBLE else View.GONE
        if (hasBottomScrim) {
            val bottomScrimParams = scrimViewBottom.layoutParams
            bottomScrimParams.height = bottomScrollInset
            scrimViewBottom.layoutParams = bottomScrimParams
        }
        scrollView.setFadeSizes(
            (topInset * 1.5f).toInt(),
            if (hasBottomScrim) bottomScrollInset else 0
        )
        // The layout metrics get the root height after the guidelines are set, and the search bar
        // height and clip bounds are then derived from them.
        insetsHelper.updateLayout(rootView.height)
        peekController.updateBarHeight()
        updateClipBounds()
        rootView.requestLayout()
        rootView.invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
        scrollView = rootView.findViewById(R.id.scroll_view)
        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle)
        val rv = scrollView.findViewById<RecyclerView>(R.id.recycler_view)
        fab = rootView.findViewById(R.id.large_fab)
        // The floating button's gestures go through TouchHandler. A tap runs the home screen's tap
        // action, a long press runs its long-press action, and only an upward fling can report
        // that it was handled.
        fab.setOnTouchListener(HomeActivityTouchListener(TouchHandler(this, object : GestureDetector.OnGestureListener {
            override fun onDown(e: MotionEvent): Boolean {
                return false
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // True only for an upward fling that is more vertical than horizontal, on a live
                // activity, where the home screen allows the drawer. For example, velocityY -1200
                // with velocityX 300 qualifies, but -300 with 1200 does not.
                return velocityY < 0 && -velocityY > Math.abs(velocityX) && !isDestroyed && launcher.homeScreen.canOpenDrawer(
                    fab
                )
            }

            override fun onLongPress(e: MotionEvent) {
                launcher.homeScreen.handleLongPress(fab)
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onShowPress(e: MotionEvent) {}

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (!isDestroyed) {
                    launcher.homeScreen.handleTap(fab)
                }
                return true
            }
        }).apply {
            setEnabled(true)
        }))
        topGuideline = rootView.findViewById(R.id.guideline_top)
        bottomGuideline = rootView.findViewById(R.id.guideline_bottom)
        scrimViewBottom = rootView.findViewById(R.id.scrim_view_bottom)
        scrimViewTop = rootView.findViewById(R.id.scrim_view_top)
        linkScrims(scrimViewTop, scrimViewBottom)
        // Both controllers share the same RecyclerView, and the scroll controller gets the search
        // bar controller so the two move together.
        peekController = SearchBarController(this, launcher, rv)
        scrollController = RecyclerScrollController(launcher, rv, scrollView, scrollbarHandle, peekController)
    }

    /** The home list is bound again, so every tile shows its current state. */
    fun reloadHome() {
        launcher.homeScreen.notifyAdapterChanged()
    }

    /** The scrims behind the system bars fade from their bar towards the middle of the screen. */
    private fun linkScrims(top: View, bottom: View) {
        // Both scrims use one colour and the same gradient drawable call, differing only in
        // gravity, so they mirror each other.
        val color = getColor(R.color.scrim_intense)
        top.background = GradientDrawableCache.getGradientDrawable(color, 8, Gravity.TOP)
        bottom.background = GradientDrawableCache.getGradientDrawable(color, 8, Gravity.BOTTOM)
    }

    /** The search field was left empty: home goes back to its list and the keyboard hides. */
    fun closeSearch() {
        inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        launcher.homeScreen.showFab()
    }

    /** The search bar was shown or hidden: the list's clip follows it. */
    fun onToolbarVisibilityChanged() {
        updateClipBounds()
    }

    /** [listener] hears the system bars' visibility changes (the first-start dialog). */
    fun addSystemUiListener(listener: View.OnSystemUiVisibilityChangeListener) =
        window.decorView.setOnSystemUiVisibilityChangeListener(listener)

    /**
     * The decor view holds a single listener, so passing null clears whichever listener is set.
     */
    fun removeSystemUiListener(listener: View.OnSystemUiVisibilityChangeListener) =
        window.decorView.setOnSystemUiVisibilityChangeListener(null)

    fun setStatusBarHidden(hidden: Boolean) {
        hideStatusBar = hidden
        applyStatusBarHidden(hideStatusBar)
        updateStatusBar()
    }

    /**
     * Always consumes the back press: if the base class does not handle it, the presenter does.
     */
    override fun interceptBackPress(): Boolean {
        if (super.interceptBackPress()) {
            return true
        }
        homePresenter.handleBack()
        return true
    }

    /**
     * While the search bar shows, the list is clipped from the vertical middle of the toolbar
     * downwards, so rows scroll out of sight under the bar. For example, with y 100 and height 56,
     * midY is 128, giving a clip of Rect(0, 128, width, height). A null clip removes the clipping.
     */
    fun updateClipBounds() {
        val clip: Rect?
        if (peekController.shouldShowBar()) {
            val toolbar = peekController.toolbarBox
            val midY = (toolbar.y + toolbar.height / 2.0f).toInt()
            clip = Rect(0, midY, scrollView.width, scrollView.height)
        } else {
            clip = null
        }
        scrollView.setClipBounds(clip)
    }

    fun openSettings() {
        // The flag is written only the first time, so later visits cost no preference write.
        if (!launcher.prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
            launcher.prefs.edit {
                putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true)
            }
        }
        launcher.eventLogger.logEvent("hsi_open_settings")
        startActivity(Intent(this, SettingsActivity::class.java))
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        // updateInsets must run on every call so the metrics stay current, even before layoutReady
        // lets the layout be adjusted.
        if (!isDestroyed && insetsHelper.updateInsets(insets) && layoutReady) {
            applyInsets()
        }
        return insets
    }

    override fun onAttachedToWindow() {
        windowToken?.let { launcher.themeProvider.centerWallpaperOffsets(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Home's texts take the chosen font, as in the settings.
        TextViewFontFactory.install(this)
        // The font factory is installed before super.onCreate, ahead of any view inflation.
        super.onCreate(savedInstanceState)
        ViewUtil.updateLayoutDirection(resources)
        setOrientationLock(resources.getBoolean(R.bool.allow_rotation))
        // The theme is set before setContentView so that the inflated views take it.
        setTheme(launcher.themeProvider.homeTheme)
        setContentView(R.layout.home_activity)
        homePresenter = HomePresenter(this, launcher)
        insetsHelper = launcher.layoutMetrics
        bindViews()
        // This can only run after bindViews, which creates scrollController.
        listController = scrollController.scrollbarController
        lifecycleHelper = LifecycleHelper(launcher, this)
        insetsHelper.addListener(listController, false)
        rootView.setOnApplyWindowInsetsListener(this)
        rootView.addOnLayoutChangeListener(this)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        observeViewModel()
        launcher.prefs.registerOnSharedPreferenceChangeListener(this)
        launcher.navigator.addListener(this, false)
        launcher.iconManager.reshapeIfNeeded(launcher)
        updateStatusBar()
        homePresenter.startUp()
        Configuration(resources.configuration)
        // When the home screen emits a plug-in activity, that activity is attached to this one and
        // home finishes.
        launcher.homeScreen.observers.observe(this, Observer { pluginActivity ->
            pluginActivity.attach(this@HomeActivity)
            finish()
        })
        // A plug-in edit (Tasker/Locale EDIT_SETTING, through the edit activity aliases) with readable
        // extras goes to the profiles manager.
        if (intent.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING" && PluginIntents.isValid(intent)) {
            launcher.tasks.handleTaskerEditIntent(this)
        }
    }

    /**
     * Undoes, one by one, the registrations made in onCreate, so the launcher keeps no listener
     * pointing at a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        scrollController.release()
        launcher.prefs.unregisterOnSharedPreferenceChangeListener(this)
        launcher.navigator.removeListener(this)
        insetsHelper.removeListener(listController)
        homePresenter.release()
        launcher.widgets2.stopListeners()
    }

    override fun onGlobalLayout() {
        // The listener removes itself first, so this runs once per activity, even when the
        // activity is already destroyed.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        layoutReady = true
        if (isDestroyed) {
            return
        }
        applyInsets()
        windowToken?.let { launcher.themeProvider.centerWallpaperOffsets(it) }
    }

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (!layoutReady) {
            return
        }
        // Only vertical changes matter here, because insets and guidelines depend on top and
        // bottom; a change in width alone does not re-apply them.
        if (oldTop != top || oldBottom != bottom) {
            applyInsets()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_MAIN != intent.action) {
            return
        }
        // An intent without categories is ignored.
        val categories = intent.categories
        if (categories == null) {
            return
        }
        if (categories.contains(Intent.CATEGORY_HOME)) {
            // Home pressed while already focused and not brought to front from elsewhere
            homePresenter.onHome(
                this,
                windowFocused && (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            )
        } else if (categories.contains(Intent.CATEGORY_LAUNCHER)) {
            homePresenter.onLauncher()
        }
    }

    override fun onPause() {
        // Clears the drawer callback while home is not in the foreground.
        launcher.drawer.setCallback(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Ticks once right away, so listeners get the current time without waiting for the next
        // minute broadcast.
        launcher.drawer.refresh()
        // Home is shown: the tick listeners start (clock, widget host, daily update check).
        launcher.eventDispatcher.notifyTick(System.currentTimeMillis())
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Other preference keys leave the status bar alone.
        if (key == "dralalio.launcher.key.HIDE_STATUS_BAR") {
            updateStatusBar()
        }
    }

    /** The home tick: each minute while home shows, the root's tick listeners (the weather's refresh, timers) hear the time. */
    private val tickReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent) =
            launcher.eventDispatcher.notifyTick(System.currentTimeMillis())
    }
    /**
     * Keeps the receiver from being registered twice across repeated onStart calls.
     */
    private var tickRegistered = false

    override fun onStart() {
        super.onStart()
        homePresenter.startPresenter()
        launcher.widgets2.onVisible(System.currentTimeMillis())
        // ACTION_TIME_TICK arrives once a minute, and only to receivers registered at runtime like
        // this one.
        if (!tickRegistered) registerReceiver(tickReceiver, android.content.IntentFilter(Intent.ACTION_TIME_TICK))
        tickRegistered = true
    }

    override fun onStop() {
        super.onStop()
        homePresenter.stopPresenter()
        launcher.widgets2.onHidden()
        // A restart of home (a theme change) may have dropped the registration already.
        if (tickRegistered) try { unregisterReceiver(tickReceiver) } catch (e: IllegalArgumentException) {}
        tickRegistered = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Read by onNewIntent to decide how a Home press is handled.
        windowFocused = hasFocus
    }

    override fun onStateChanged(entitlements: PurchaseModel.Entitlements) {
        // A change in entitlements can turn the Pro-gated status bar hiding on or off, so it is
        // evaluated again.
        updateStatusBar()
    }
}

/**
 * HIDE_STATUS_BAR is a Pro setting (LookSettingsScreen gates it; onStateChanged re-applies it):
 * the status bar hides for it only while the purchase state is Pro.
 */
private fun PurchaseModel.getActionMenu(): PurchaseModel.Entitlements = snapshot
/**
 * updateStatusBar reads this, so the preference counts only while the current entitlements
 * snapshot reports Pro.
 */
private val PurchaseModel.Entitlements.isOpen: Boolean get() = isPro
