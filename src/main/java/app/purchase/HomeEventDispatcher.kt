/*
 * Routes home events to the attached home activity along two paths and keeps a list of tick
 * listeners. postEvent stores its data in one shared slot and emits the event; the observer reads
 * the slot, dispatches the event, and clears the slot. queueEvent adds to an ordered set held in
 * LiveData and republishes it, so the observer dispatches every queued event without data and then
 * empties the set. Both observers are tied to the activity's lifecycle, so attachActivity must run
 * before events can reach it.
 */
package app.purchase

import android.app.Activity
import android.graphics.Point
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.TypedItemAnimatorBase

class HomeEventDispatcher {

    private val eventQueue = TypedItemAnimatorBase()
    /**
     * The set keeps insertion order, so queuing an event that is already waiting adds nothing, and
     * queued events run in the order they were first added.
     */
    private val pendingEvents = MutableLiveData(LinkedHashSet<HomeEvent>(2))
    private val listeners = ArrayList<TickListener>()
    private val drawerOpen = MutableLiveData<Boolean>()

    val drawerOpenState get() = drawerOpen

    /**
     * Holds the data for the next emitted event and is cleared after each dispatch, so a later
     * post without data passes null.
     */
    private var pendingValue: Any? = null

    /**
     * Data reaches only the events that read it, and always through a safe cast, so data of the
     * wrong type makes the event do nothing; events not named here are ignored.
     */
    private fun dispatchEvent(activity: HomeActivity, event: HomeEvent, data: Any?) {
        when (event) {
            HomeEvent.SCROLL_TO_TOP -> activity.scrollController.scrollToTop()
            HomeEvent.ENABLE_SCROLLING -> activity.scrollController.isEnabled = true
            HomeEvent.DISABLE_SCROLLING -> activity.scrollController.isEnabled = false
            HomeEvent.SCROLL_TO_ITEM -> (data as? RecyclerView.ViewHolder)?.let { activity.scrollController.handleRecyclerEvent(it) }
            HomeEvent.RELOAD -> activity.reloadHome()
            HomeEvent.DESELECT_ALL -> activity.listController.clearSelection()
            HomeEvent.CANCEL_SELECTION -> activity.listController.isSelectable = false
            HomeEvent.RESET_LIST_SCROLL -> activity.listController.scrollToTop()
            HomeEvent.ATTACH_SCROLL_BAR, HomeEvent.SCROLL_TO_ITEM_INFO -> activity.launcher.scrollbar.attach(activity.listController)
            HomeEvent.RECREATE_HOME_ACTIVITY -> activity.restartWithFade()
            HomeEvent.SHOW_STATUS_BAR -> activity.setStatusBarHidden(false)
            HomeEvent.HIDE_STATUS_BAR -> activity.setStatusBarHidden(true)
            // The tap point goes to the theme provider only while the activity's window token is
            // non-null.
            HomeEvent.APPLY_FADE_COLOR -> if (data is Point) {
                activity.windowToken?.let { token ->
                    activity.launcher.themeProvider.sendWallpaperTap(token, data)
                }
            }
            HomeEvent.SET_TITLE -> (data as? CharSequence)?.let { activity.lifecycleHelper.setTitle(it) }
            else -> {}
        }
    }

    fun setDrawerOpen(value: Boolean) {
        drawerOpen.value = value
    }

    fun postEvent(event: HomeEvent, data: Any? = null) {
        this.pendingValue = data
        eventQueue.emit(event)
    }

    fun attachActivity(home: HomeActivity) {
        eventQueue.observe(home, Observer { event ->
            dispatchEvent(home, event, pendingValue)
            pendingValue = null
        })

        pendingEvents.observe(home, Observer { queue ->
            queue.asSequence().forEach { event -> dispatchEvent(home, event, null) }
            // Clearing the set after dispatch keeps the same events from running again on the next
            // republish.
            queue.clear()
        })
    }

    /** Home events reach [home] from now on, while it lives. */
    fun attach(home: HomeActivity) = attachActivity(home)

    fun scrollToTop() {
        queueEvent(HomeEvent.SCROLL_TO_TOP)
    }

    fun queueEvent(event: HomeEvent) {
        pendingEvents.value?.add(event)
        // Reassigning the same set is what notifies observers; mutating it alone would not.
        pendingEvents.value = pendingEvents.value
    }

    fun recreateHomeActivity() {
        queueEvent(HomeEvent.RECREATE_HOME_ACTIVITY)
    }

    fun refreshListeners() = listeners.forEach { it.onRefresh() }

    fun addListener(listener: TickListener) {
        // A listener that is already registered is not added twice, so each tick reaches it once.
        if (!listeners.contains(listener)) {
            listeners += listener
        }
    }

    fun removeListener(listener: TickListener) {
        listeners.remove(listener)
    }

    fun notifyTick(time: Long) {
        listeners.forEach { it.onTick(time) }
    }

    // The names callers use for this dispatcher: it is the event bus and the tick source.
    val eventSource: HomeEventDispatcher
        get() = this
    val bus: HomeEventDispatcher
        get() = this
    val dispatcher: HomeEventDispatcher
        get() = this

    fun dispatch(event: HomeEvent, data: Any? = null) = postEvent(event, data)

    companion object {
        /** Posts [event] to the dispatcher of [activity]'s root; nothing without a launcher activity. */
        fun postEvent(activity: Activity?, event: HomeEvent) {
            (activity as? BaseActivity)?.component?.eventDispatcher?.postEvent(event)
        }
    }

    interface TickListener {
        fun onTick(time: Long)
        fun onRefresh()
    }
}
