/*
 * Listens to the system's notification stream and mirrors active notifications into a
 * NotificationTracker as dots, and passes active media sessions to an ActiveMediaTracker. Posts
 * and removals are buffered in pendingNotifications under a single pendingChange kind, and
 * flushRunnable applies them after 250 ms. A change of kind flushes the earlier batch at once, so
 * posts and removals keep their order. Ranking updates are stored and later applied to existing
 * dots by refreshDots. The connected instance and the ListenerCallback are held in the companion,
 * and either can arrive first: onListenerConnected and setCallbackListenerAndNotify each attach
 * the callback when the other side is already present.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import app.purchase.FeatureFlags
import app.purchase.AppUtils
import app.purchase.NotificationKey
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class NotificationListener : NotificationListenerService(), MediaSessionManager.OnActiveSessionsChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Kind of the batch currently waiting in pendingNotifications; a batch never mixes both kinds.
     */
    enum class NotificationChange {
        POSTED, REMOVED
    }

    /**
     * Receiver of tracker and media-selection events. It is handed the repository on connect and
     * gets badge updates through onDotsUpdated.
     */
    interface ListenerCallback : NotificationTracker.Listener, ActiveMediaTracker.SelectionCallback {
        fun setRepository(notificationTracker: NotificationTracker)
        fun onDotsUpdated(items: List<NotificationItem>)
    }

    /**
     * True between onListenerConnected and onListenerDisconnected; flushRunnable shows or hides
     * dots only while it is set.
     */
    private var connected = false

    /**
     * Bound to the main looper, so delayed flushes and the pre-API-24 callbacks all run on the
     * main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val repository = NotificationTracker()
    lateinit var dotsController: ActiveMediaTracker
    lateinit var preferences: SharedPreferences

    private lateinit var context: Context
    private lateinit var dotStore: NotificationSnoozer
    /**
     * Null when no batch is scheduled; cancelFlush relies on this to tell whether flushRunnable is
     * pending.
     */
    private var pendingChange: NotificationChange? = null
    /**
     * Last non-null RankingMap seen. Posts queued without a map keep the previous one, and posts
     * are only shown if this map knows their key.
     */
    private var rankingMap: RankingMap? = null
    /**
     * Reused lookup key that findDotFor refills from each notification instead of allocating a new
     * one.
     */
    private val packageFilter = NotificationKey()
    /**
     * Keyed by notification key, so a key posted several times within one 250 ms window is
     * processed once, with its latest notification.
     */
    private val pendingNotifications = mutableMapOf<String, StatusBarNotification>()
    /**
     * Set by onNotificationRankingUpdate and cleared by refreshDots only after it has applied a
     * non-null map.
     */
    private var rankingUpdatePending = false
    /**
     * Mirrors the NOTIFICATION_DOTS preference, which defaults to false; showDot, hideDot and
     * refreshDots do nothing while it is false.
     */
    private var dotsEnabled = true
    /**
     * Scratch Ranking that RankingMap.getRanking fills in place. Each snapshot is built from it
     * right after it is filled, before the next lookup overwrites it.
     */
    private var currentRanking = Ranking()
    /**
     * Dots whose badge count was set on removal and that wait for a callback. They are handed over
     * by dispatchPendingDots on the next attach or removal.
     */
    private val pendingDots = arrayListOf<NotificationItem>()

    // Posted or removed notifications are collected and handled together after a short delay.
    private val flushRunnable = Runnable {
        // Reaching here with no kind set throws, so every path that schedules this runnable sets
        // pendingChange first.
        when (pendingChange ?: throw SwitchCaseException(null as String?)) {
            NotificationChange.POSTED -> pendingNotifications.values.forEach { notification ->
                if (matchesRanking(notification, rankingMap, currentRanking)) {
                    val snapshot = NotificationSnapshot(notification, currentRanking)
                    val dot = NotificationItem(context, notification, snapshot)
                    if (connected) {
                        showDot(dot)
                    }
                }
            }
            NotificationChange.REMOVED -> pendingNotifications.values.forEach { notification ->
                if (connected) {
                    val dot = findDotFor(notification)
                    if (dot != null) {
                        hideDot(dot)
                    }
                }
            }
        }
        // Resetting both fields marks the batch as done, so the next queue call sees an empty map
        // and schedules a fresh run.
        pendingChange = null
        pendingNotifications.clear()
    }

    /**
     * Despite its name, this flushes the pending batch synchronously: it removes the delayed run
     * and executes it now, which leaves pendingChange null and the buffer empty. It does nothing
     * when no batch is pending.
     */
    private fun cancelFlush() {
        if (pendingChange != null) {
            handler.removeCallbacks(flushRunnable)
            flushRunnable.run()
        }
    }

    private fun hideDot(item: NotificationItem) {
        if (!dotsEnabled) return
        repository.removeNotification(item)
        dotsController.setNotificationActive(item, false)
    }

    private fun showDot(item: NotificationItem) {
        if (!dotsEnabled) return
        // A dot that trySnooze accepts is neither added to the repository nor marked active.
        if (dotStore.trySnooze(item)) return
        repository.addNotification(item)
        dotsController.setNotificationActive(item, true)
    }

    /**
     * Adds a post to the batch. A pending removal batch is flushed first, so that a post arriving
     * after a removal is applied after it.
     */
    private fun queueNotification(notification: StatusBarNotification, map: RankingMap?) {
        if (map != null) {
            rankingMap = map
        }
        if (pendingChange == NotificationChange.REMOVED) {
            cancelFlush()
        }
        // Only the first entry of a batch schedules the flush; later entries join it. Example:
        // three posts within 250 ms give one delayed run that handles all three.
        if (pendingNotifications.isEmpty()) {
            pendingChange = NotificationChange.POSTED
            handler.postDelayed(flushRunnable, 250L)
        }
        pendingNotifications[notification.key] = notification
    }

    private fun dispatchPendingDots(callback: ListenerCallback) {
        // The list is copied before clearing, so the callback keeps its own list after pendingDots
        // is emptied.
        callback.onDotsUpdated(ArrayList(pendingDots))
        pendingDots.clear()
    }

    /**
     * Security and out-of-memory errors give null silently, other exceptions are logged; in each
     * case the caller skips the reload.
     */
    private fun getActiveNotificationsSafe(): Array<StatusBarNotification>? = try {
        activeNotifications
    } catch (ignored: SecurityException) {
        null
    } catch (ignored: OutOfMemoryError) {
        null
    } catch (e: Exception) {
        AppUtils.logError(e)
        null
    }

    /**
     * Detaches the callback from both trackers; called by the companion's reset.
     */
    private fun clearState() {
        repository.setListener(null)
        dotsController.setCallback(null)
    }

    /**
     * Returns the group summary only when the item is the last non-summary member of its
     * notification group. Example: items [summary S, child A] with the same group give S when
     * asked for A; adding child B of that group gives null. Items of other groups are ignored. A
     * group of size 1 always gives null.
     */
    private fun findReplacementDot(item: NotificationItem): NotificationItem? {
        val group = repository.getGroup(item.getSettings())
        if (group == null || group.getItems().size == 1) {
            return null
        }
        var replacement: NotificationItem? = null
        for (existing in group.getItems()) {
            if (item.group != existing.group) {
                continue
            }
            if (existing.isGroupSummary()) {
                if (replacement == null) {
                    replacement = existing
                }
                continue
            }
            if (item != existing) {
                return null
            }
        }
        return replacement
    }

    /**
     * Wires the callback into both trackers, then applies any stored ranking update and delivers
     * buffered badge updates, in that order.
     */
    private fun attachListener(callback: ListenerCallback) {
        repository.setListener(callback)
        dotsController.setCallback(callback)
        refreshDots()
        if (pendingDots.isNotEmpty()) {
            dispatchPendingDots(callback)
        }
    }

    /**
     * From API 24 the work runs at once; on older versions it is posted to the main-looper
     * handler.
     */
    private fun handlePosted(notification: StatusBarNotification?, map: RankingMap?) {
        if (notification == null) return

        if (SdkVersionFlags.isAtLeastApi24) {
            queueNotification(notification, map)
        } else {
            handler.post { queueNotification(notification, map) }
        }
    }

    /**
     * Mirrors queueNotification for removals. A pending post batch is flushed first, and the key
     * then joins a REMOVED batch that is flushed after 250 ms.
     */
    private fun handleRemoved(notification: StatusBarNotification?, index: Int?) {
        if (notification == null) return

        if (SdkVersionFlags.isAtLeastApi24) {
            if (pendingChange == NotificationChange.POSTED) {
                cancelFlush()
            }
            // Only the three-argument onNotificationRemoved supplies an index; the other overloads
            // pass null and skip this step.
            if (index != null) {
                addDotFor(notification, index)
            }
            if (pendingNotifications.isEmpty()) {
                pendingChange = NotificationChange.REMOVED
                handler.postDelayed(flushRunnable, 250L)
            }
            pendingNotifications[notification.key] = notification
        } else {
            handler.post {
                if (pendingChange == NotificationChange.POSTED) {
                    cancelFlush()
                }
                if (index != null) {
                    addDotFor(notification, index)
                }
                if (pendingNotifications.isEmpty()) {
                    pendingChange = NotificationChange.REMOVED
                    handler.postDelayed(flushRunnable, 250L)
                }
                pendingNotifications[notification.key] = notification
            }
        }
    }

    /**
     * Stores the index as the badge count on the existing dot, stamps it with the current time and
     * queues it in pendingDots. With a callback present it is delivered at once, otherwise on the
     * next attach.
     */
    private fun addDotFor(notification: StatusBarNotification, index: Int) {
        if (!FeatureFlags.isNotificationDotsEnabled) {
            return
        }
        val dot = findDotFor(notification)
        if (dot != null) {
            dot.setBadgeCount(index)
            dot.setTimestamp(System.currentTimeMillis())
            pendingDots.add(dot)

            val callback = callbackListener
            if (callback != null) {
                dispatchPendingDots(callback)
            }
        }
    }

    /**
     * Finds the tracked dot for a notification by its group key, then by its notification key and
     * that key's hash; returns null if either lookup fails.
     */
    private fun findDotFor(notification: StatusBarNotification): NotificationItem? {
        packageFilter.fromNotification(notification)
        val group = repository.getGroup(packageFilter)
        if (group == null) {
            return null
        }
        val key = notification.key
        val hashCode = key.hashCode()
        return group.getItems().find { it.matchesKeyAndHash(key, hashCode) }
    }

    /**
     * Checks against the system's current ranking map and fills the given ranking on a match.
     */
    fun matchesRanking(notification: StatusBarNotification, ranking: Ranking): Boolean {
        return matchesRanking(notification, getCurrentRanking(), ranking)
    }

    /**
     * Runs only when a ranking update is pending and dots are enabled. It flushes the batch first,
     * so that queued posts are already in the repository when they are re-ranked.
     */
    private fun refreshDots() {
        if (rankingUpdatePending && dotsEnabled) {
            cancelFlush()
            val map = rankingMap
            if (map != null) {
                val updatedItems = arrayListOf<NotificationItem>()
                // Rebuilt items are collected first and shown afterwards, so the repository is not
                // changed while its groups are being iterated.
                repository.getAllGroups().forEach { group ->
                    group.getItems().forEach { dot ->
                        if (map.getRanking(dot.key, currentRanking)) {
                            val snapshot = NotificationSnapshot(dot.getStatusBarNotification(), currentRanking)
                            // Only dots whose rebuilt snapshot differs from the one they hold are
                            // replaced; dots missing from the map are left untouched.
                            if (dot.getChannel() != snapshot) {
                                updatedItems.add(NotificationItem(dot, snapshot))
                            }
                        }
                    }
                }
                updatedItems.forEach { dot ->
                    showDot(dot)
                }
                rankingUpdatePending = false
            }
        }
    }

    /**
     * If this is the last child of its group, the group summary is cancelled first so no summary
     * without children is left. On failure the dot is only hidden locally and the error logged.
     * The result is true in every case.
     */
    fun cancelNotificationFor(item: NotificationItem): Boolean {
        cancelFlush()
        try {
            if (!item.isGroupSummary() && item.group != null) {
                val replacement = findReplacementDot(item)
                if (replacement != null) {
                    cancelNotification(replacement.key)
                }
            }
            cancelNotification(item.key)
        } catch (e: Exception) {
            hideDot(item)
            AppUtils.logError(e)
        }
        return true
    }

    suspend fun addCustomSmartActions(key: NotificationKey) {
        val group = repository.getGroup(key) ?: return
        val items = group.getItems()
        // The items are copied so the background work on the IO dispatcher does not read the
        // repository's live list.
        val copy = ArrayList(items)

        val actions = withContext(Dispatchers.IO) {
            val toUpdate = Ref.ObjectRef<ArrayList<NotificationItem>>()
            toUpdate.element = copy
            UpdateSmartActionsContinuation(toUpdate).invoke()
        }

        if (actions.isNotEmpty()) {
            // The group is looked up again after the suspension, because it may have been removed
            // or changed meanwhile. Only actions for items still present in the group are
            // re-added.
            val newGroup = repository.getGroup(key) ?: return
            val newItems = newGroup.getItems()
            if (!dotsEnabled) return
            for (dot in actions) {
                if (newItems.contains(dot)) {
                    repository.addNotification(dot)
                    dotsController.setNotificationActive(dot, true)
                }
            }
        }
    }

    /**
     * Flushes pending notification changes before the new controller list is applied; a null list
     * is passed on as empty.
     */
    override fun onActiveSessionsChanged(list: MutableList<MediaController>?) {
        if (SdkVersionFlags.isAtLeastApi24) {
            cancelFlush()
            dotsController.setControllers(list ?: emptyList())
        } else {
            handler.post {
                cancelFlush()
                dotsController.setControllers(list ?: emptyList())
            }
        }
    }

    /**
     * Sets up context, preferences and both helpers. Before API 24 this happens in a posted task,
     * so these lateinit fields are set only once that task has run.
     */
    override fun onCreate() {
        super.onCreate()
        if (SdkVersionFlags.isAtLeastApi24) {
            context = applicationContext
            preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            preferences.registerOnSharedPreferenceChangeListener(this)
            dotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
            dotsController = ActiveMediaTracker(this)
            dotStore = NotificationSnoozer(this)
        } else {
            handler.post {
                context = applicationContext
                preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                preferences.registerOnSharedPreferenceChangeListener(this)
                dotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
                dotsController = ActiveMediaTracker(this)
                dotStore = NotificationSnoozer(this)
            }
        }
    }

    /**
     * Undoes the preference registration and releases dotStore. Before API 24 this is also posted,
     * so it runs after any setup task posted earlier.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (SdkVersionFlags.isAtLeastApi24) {
            preferences.unregisterOnSharedPreferenceChangeListener(this)
            dotStore.release()
        } else {
            handler.post {
                preferences.unregisterOnSharedPreferenceChangeListener(this)
                dotStore.release()
            }
        }
    }

    /**
     * connected is set before reloadNotifications, so the batch it schedules can show dots when it
     * flushes. The repository is given to the callback before attachListener sends it events.
     */
    override fun onListenerConnected() {
        super.onListenerConnected()
        if (SdkVersionFlags.isAtLeastApi24) {
            setInstance(this)
            connected = true
            dotsController.onListenerConnected()
            reloadNotifications()
            val callback = getCallbackListener()
            if (callback != null) {
                callback.setRepository(repository)
                attachListener(callback)
            }
        } else {
            handler.post {
                setInstance(this)
                connected = true
                dotsController.onListenerConnected()
                reloadNotifications()
                val callback = getCallbackListener()
                if (callback != null) {
                    callback.setRepository(repository)
                    attachListener(callback)
                }
            }
        }
    }

    /**
     * The pending batch is flushed while connected is still true, then the instance is cleared and
     * the tracked state refreshed.
     */
    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        if (SdkVersionFlags.isAtLeastApi24) {
            cancelFlush()
            setInstance(null)
            connected = false
            repository.refreshAll()
            dotsController.release()
        } else {
            handler.post {
                cancelFlush()
                setInstance(null)
                connected = false
                repository.refreshAll()
                dotsController.release()
            }
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        handlePosted(sbn, null)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, map: RankingMap?) {
        handlePosted(sbn, map)
    }

    /**
     * The map is stored and marked pending. It is applied at once only if a callback exists,
     * otherwise on the next attachListener.
     */
    override fun onNotificationRankingUpdate(map: RankingMap?) {
        super.onNotificationRankingUpdate(map)
        if (map == null) {
            return
        }

        if (SdkVersionFlags.isAtLeastApi24) {
            this.rankingMap = map
            this.rankingUpdatePending = true

            val callback = getCallbackListener()
            if (callback != null) {
                refreshDots()
            }
        } else {
            handler.post {
                rankingMap = map
                rankingUpdatePending = true

                val callback = getCallbackListener()
                if (callback != null) {
                    refreshDots()
                }
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        handleRemoved(sbn, null)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, map: RankingMap?) {
        // The map is ignored here; only onNotificationPosted and onNotificationRankingUpdate
        // update rankingMap.
        handleRemoved(sbn, null)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, map: RankingMap?, index: Int) {
        handleRemoved(sbn, index)
    }

    /**
     * The value is re-read from the field preferences, not the parameter. A change of the dots
     * setting reloads everything, which clears dots when it is turned off.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        if (key == "dralalio.launcher.key.NOTIFICATION_DOTS") {
            dotsEnabled = this.preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
            reloadNotifications()
        }
    }

    /**
     * Flushes the batch and refreshes the repository, then requeues every active notification with
     * the current ranking. When dots are disabled it stops after the refresh.
     */
    fun reloadNotifications() {
        cancelFlush()
        repository.refreshAll()
        if (!dotsEnabled) {
            return
        }
        val list = getActiveNotificationsSafe()
        if (list != null) {
            val map = getCurrentRanking()
            for (notification in list) {
                queueNotification(notification, map)
            }
        }
    }

    companion object {
        private var instance: NotificationListener? = null
        private var callbackListener: ListenerCallback? = null

        fun getConnectedListener(): NotificationListener? = instance

        /**
         * Stores the callback and attaches it at once if a listener is connected; otherwise
         * onListenerConnected attaches it later.
         */
        fun setCallbackListenerAndNotify(callback: ListenerCallback) {
            setCallbackListener(callback)
            getConnectedListener()?.attachListener(callback)
        }

        fun setInstance(listener: NotificationListener?) {
            instance = listener
        }

        fun setCallbackListener(callback: ListenerCallback?) {
            NotificationListener.callbackListener = callback
        }

        fun getCallbackListener() = callbackListener

        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context, NotificationListener::class.java)
        }

        /**
         * Drops the stored callback and detaches it from a connected instance; a later connect
         * will not re-attach it.
         */
        fun reset() {
            setCallbackListener(null)
            getConnectedListener()?.clearState()
        }

        /**
         * True only when the map is non-null and contains the notification's key; on true, the
         * given ranking is filled in place.
         */
        fun matchesRanking(notification: StatusBarNotification, map: RankingMap?, ranking: Ranking): Boolean {
            return map?.getRanking(notification.key, ranking) == true
        }
    }
}
