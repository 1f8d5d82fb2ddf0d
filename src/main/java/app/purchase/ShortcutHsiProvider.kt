/*
 * Keeps one feed per contextual profile and turns those feeds' items into contextual home-screen
 * items. Once the launcher's tasks and navigator snapshot are ready, initialize loads every
 * profile's feed on the IO dispatcher, stores the feeds in entries and hands each feed's items to
 * the source. The entry methods later change that list by profile id and republish, and reset
 * cancels pending loads so that initialize can run again.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShortcutHsiProvider(launcher: LauncherRoot, id: HomeScreen) : ListProvider(launcher, id) {
    private var initialized: Boolean = false
    /**
     * Adding a fresh SupervisorJob overrides any job in the launcher's context, so reset cancels
     * only this provider's coroutines, and one failed child leaves the others running.
     */
    private val scope = CoroutineScope(launcher.coroutineContext + SupervisorJob())
    private val items = emptyList<AppInfo>()

    private val entries = mutableListOf<FeedData>()

    private var idBase = 1000000

    override fun getItems(): List<AppInfo> = items

    private fun isAvailable(): Boolean =
        launcher.tasks.isReady &&
                launcher.navigator.snapshot.isReady

    private fun publishEntry(feed: FeedData) {
        getSource().addHsisAndRefresh(feed.items)
    }

    fun removeEntry(profile: ContextualProfile) {
        // Only the first entry with the profile's id is removed, and nothing happens when no entry
        // matches.
        val index = entries.indexOfFirst { it.profileId == profile.id }
        if (index >= 0) {
            entries.removeAt(index).also { publishEntry(it) }
        }
    }

    fun initialize() {
        synchronized(this) {
            // Returning without setting the flag lets a later call try again once both readiness
            // checks pass.
            if (initialized || !isAvailable())
                return
            initialized = true
            scope.launch {
                val feeds = withContext(Dispatchers.IO) {
                    try {
                        launcher.contextualModel.profiles.getAll()
                            .map {
                                launcher.feedFactory
                                    .createFeed(it.id)
                            }
                    } catch (e: Exception) {
                        // A failed load is reported and yields no feeds, so entries ends up empty
                        // instead of keeping older feeds.
                        AppUtils.reportError(e, launcher.context)
                        emptyList()
                    }
                }
                entries.clear()
                entries.addAll(feeds)
                for (feed in entries) {
                    publishEntry(feed)
                }
            }
        }
    }

    fun replaceEntry(profile: ContextualProfile, feed: FeedData) {
        val index = entries.indexOfFirst { it.profileId == profile.id }
        if (index >= 0) {
            // The old feed is published before the new one, so the source receives both item lists
            // in that order.
            entries[index].also {
                entries[index] = feed
                publishEntry(it)
            }
            publishEntry(feed)
        }
    }

    /** Shows the feed of a profile that became active: it replaces the profile's entry or joins the entries. */
    fun showEntry(profile: ContextualProfile, feed: FeedData) {
        if (entries.none { it.profileId == profile.id }) {
            entries.add(feed)
            publishEntry(feed)
        } else {
            replaceEntry(profile, feed)
        }
    }

    override fun createItem(item: AppInfo): AlignedItem? {
        if (!isAvailable())
            return null

        // The first feed that contains the item decides its id; with idBase 1000000, groupIndex 2
        // and offset 5, the id is (1000000 + 2) * 1000 + 5 = 1000002005.
        for ((groupIndex, entry) in entries.withIndex()) {
            val offset = entry.items.indexOf(item)
            if (offset >= 0) {
                // Each feed owns a block of 1000 ids starting at idBase
                val id = (idBase + groupIndex) * 1000 + offset
                return ContextualItem(
                    launcher,
                    ItemSource.CONTEXTUAL,
                    id,
                    R.drawable.ic_flash_on_wallpaper_24dp,
                    item
                )
            }
        }
        // Reached when no current feed contains the item.
        return null
    }

    fun reset() {
        // Cancelling a pending load keeps it from refilling entries after they are cleared.
        scope.coroutineContext.cancelChildren()
        entries.clear()
        initialized = false
    }
}

/** The contextual profiles (their table) and the factory of their feeds, under this file's names. */
private val LauncherRoot.contextualModel: LauncherRoot
    get() = this

/**
 * The profile table is reached through the database's changeNotifier.
 */
private val LauncherRoot.profiles: FeedDao
    get() = database.changeNotifier()

/** The profiles switched on (flag 1) by the plug-in's fire action, latest first. */
private fun FeedDao.getAll(): List<ContextualProfile> = getActiveProfiles()

/**
 * Feeds are created by the launcher's tasks object, typed here as a ContextualProfilesManager.
 */
private val LauncherRoot.feedFactory: ContextualProfilesManager
    get() = tasks
