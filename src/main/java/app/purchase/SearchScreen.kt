/*
 * Keeps the current search query and rebuilds the screen's item list off the main thread each time
 * the query or the async search results change, then publishes it with setItems. setQuery records
 * the previous query and calls launchUpdate, and updateHsiListAndScrollbarAsync then builds either
 * the recents list for an empty query or a ranked match list. Sesame search can call back through
 * onComplete, which stores lastResults and starts another update so its suggestions join the next
 * build.
 */
package app.purchase

import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.sesame.SesameShortcutItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SearchScreen(
    launcherRoot: LauncherRoot,
    appEntry: AppEntry
) : AsyncUpdateScreen(launcherRoot, ItemSource.SEARCH, arrayOf(9), appEntry), SuggestOnComplete {
    private val headerItem = HeaderItem(launcherRoot, launcherRoot.layoutMetrics.getTopPadding())
    private val appList: FeedManager = launcherRoot.actionMenu
    private val queryFormatter = LabelFormatter(launcherRoot)
    private var query: String = ""
    private var previousQuery: String = ""
    private var lastResults: SearchResults? = null

    /**
     * With exact set, only subtitles that start with the label match, at position 0; otherwise any
     * occurrence counts, e.g. label "ma" in subtitle "gmail" matches at 1.
     */
    private fun matchApp(appInfo: AppInfo, label: String, exact: Boolean): IndexedMatch? {
        if (exact && !appInfo.getSubtitle().startsWith(label)) return null
        val ix = appInfo.getSubtitle().indexOf(label)
        return when (ix) {
            -1 -> null
            else -> IndexedMatch(appInfo, ix)
        }
    }

    private fun shortcutToItem(shortcut: SesameShortcut): SesameShortcutItem? =
        getLauncher().sesame.getCachedShortcut(shortcut)

    private fun buildResultList(
        s: String, results: SearchResults?, scope: CoroutineScope
    ): MutableList<StatefulItem>? {
        val label = queryFormatter.formatQuery(s)
        // A one-character label skips the Sesame search and omits the more-apps item.
        val exact = label.length == 1
        // Sorting uses IndexedMatch positions, so earlier occurrences come first.
        val appMatches = appList.pinnedSection.sections.mapNotNull { matchApp(it, label, exact) }.sorted()
        val hiddenMatches =
            appList.pinnedSection.suggestions.mapNotNull { matchApp(it, label, exact) }.sorted()

        // These cancellation checks return null, which makes the caller keep the items already
        // shown.
        if (!scope.isActive) return null
        val searchResults = if (exact) null else {
            // Queries shorter than two characters pass no callback, so they never trigger
            // onComplete.
            val callback = if (s.length < 2) null else this
            getLauncher().sesame.search(s, callback)
        }

        if (!scope.isActive) return null
        // hsiSeHi compares against this size (1, the header), so the hotkey goes only to the first
        // item added after the header. Hidden matches also grow the list, so they stop later
        // shortcuts from getting it.
        val list = mutableListOf<StatefulItem>(headerItem)
        val size = list.size
        // The first entry after the header gets the open hotkey
        fun hsiSeHi() = if (list.size == size) ItemType.SE_HI_OPEN_HOTKEY else ItemType.SE_HI_NONE
        appMatches.forEach { match ->
            list.add(SearchItem(getLauncher(), match.app, hsiSeHi()))
        }
        hiddenMatches.forEach { match ->
            list.add(
                SearchItem(
                    getLauncher(), match.app,
                    ItemType.SE_HI_HIDDEN
                )
            )
        }
        searchResults?.shortcutResults?.forEach { shortcut ->
            shortcutToItem(shortcut)?.let { item ->
                list.add(
                    SearchItem(
                        getLauncher(), item, hsiSeHi()
                    )
                )
            }
        }
        // Only the first quick-search result is shown.
        searchResults?.quickSearchResults?.firstOrNull()?.let { shortcut ->
            shortcutToItem(shortcut)?.let { item ->
                list.add(
                    SearchItem(
                        getLauncher(), item, hsiSeHi()
                    )
                )
            }
        }
        // Suggestions come from the last accepted async result, which may belong to an earlier
        // query term.
        results?.suggestions?.forEach { shortcut ->
            shortcutToItem(shortcut)?.let { item ->
                list.add(
                    SearchItem(
                        getLauncher(), item, hsiSeHi()
                    )
                )
            }
        }
        if (!exact) {
            list.add(SearchMoreAppsItem(getLauncher(), this))
        }
        return list
    }

    override fun onReset() {
        super.onReset()
        // A non-empty query is logged before being cleared.
        if (query.isNotEmpty()) {
            getLauncher().eventLogger.logSearch(query)
        }
        query = ""
        previousQuery = ""
    }

    override fun buildState(): SearchState = SearchState(query, true)

    /** While this screen is in front, home's search bar shows its query for editing. */
    override fun onShow() {
        super.onShow()
        getLauncher().settings.searchState.value = buildState()
    }

    override fun onHide() {
        super.onHide()
        // Clearing the state on hide keeps home's search bar from showing a query for a screen
        // that is not in front.
        getLauncher().settings.searchState.value = null
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val list: MutableList<StatefulItem>?
        val memQuery = query
        // memQuery is a snapshot, so a setQuery during the delay does not change what this build
        // uses.
        if (memQuery.isEmpty()) {
            list = getEmptyQueryHsiList()
        } else {
            val qlen = memQuery.length
            // Debounce typing forward past four characters, except at power-of-two lengths
            if (qlen > 4 && (qlen and (qlen - 1)) != 0 && qlen - previousQuery.length == 1) {
                delay(500L)
            }
            // Passing the withContext scope lets buildResultList's isActive checks see
            // cancellation.
            list = withContext(Dispatchers.Default) { buildResultList(memQuery, lastResults, this) }
        }
        if (list != null) {
            setItems(list)
        }
    }

    fun getQuery(): String = query

    fun setQuery(s: String) {
        // previousQuery feeds the debounce test that detects a single typed character.
        previousQuery = query
        query = s
        launchUpdate()
    }

    private suspend fun getEmptyQueryHsiList(): MutableList<StatefulItem> =
        withContext(Dispatchers.Default) {
            val appCounts = getLauncher().appManager.getRecentAppIds()
            val validShortcuts = getLauncher().sesame.recentAppIds
            val hiddenShortcuts = getLauncher().sesame.getRecentShortcuts()

            val anyShortcuts = appCounts.isNotEmpty() || validShortcuts.isNotEmpty()
            // With no recents at all, the list is empty and has no header.
            if (!anyShortcuts && hiddenShortcuts.isEmpty()) {
                ArrayList(0)
            } else {
                val excludedApps = appList.pinnedSection.excludedApps
                val list = mutableListOf<StatefulItem>(headerItem)
                val size = list.size
                if (anyShortcuts) {
                    // The index counts positions in the concatenated list, so entries from
                    // appCounts get the recently-installed type even when earlier ids are dropped
                    // as unresolved, non-interactive or excluded.
                    list += (appCounts + validShortcuts)
                        .mapIndexedNotNull { index, id ->
                            getLauncher().launcherModel.getPageLocked(id)
                                ?.takeIf { it.isInteractive() && !excludedApps.contains(it) }
                                ?.let { app ->
                                    SearchItem(
                                        getLauncher(), app,
                                        if (index < appCounts.size) ItemType.SE_HI_RECENTLY_INSTALLED
                                        else ItemType.SE_HI_NONE
                                    )
                                }
                        }
                }
                hiddenShortcuts.forEach { shortcut: SesameShortcut ->
                    val type = if (list.size == size) ItemType.SE_HI_OPEN_HOTKEY else ItemType.SE_HI_NONE
                    shortcutToItem(shortcut)?.let { item ->
                        list.add(
                            SearchItem(
                                getLauncher(), item,
                                type
                            )
                        )
                    }
                }
                list
            }
        }

    override fun onComplete(results: SearchResults) {
        val lastIter = lastResults
        // Accepts the first result, or a later iteration with a different query term. Example:
        // stored iter 3 "ab", then iter 4 "abc" is accepted, while iter 4 "ab" is ignored.
        if (lastIter == null || ((lastIter.iter < results.iter) && (lastIter.queryTerm != results.queryTerm))) {
            lastResults = results
            launchUpdate()
        }
    }

    /**
     * The lists search looks in: the drawer's apps (sections, the model's items without the
     * hidden ones) and the hidden apps (suggestions; excludedApps for lookups).
     */
    private class SearchLists(val sections: List<AppInfo>, val suggestions: List<AppInfo>) {
        val excludedApps: Set<AppInfo> = suggestions.toHashSet()
    }

    /**
     * Recomputed on each access, so buildResultList reads two separate snapshots of the model and
     * blacklist.
     */
    private val FeedManager.pinnedSection: SearchLists
        get() {
            val hidden = blacklist.getItemsOrEmpty()
            val hiddenSet = hidden.toHashSet()
            return SearchLists(getLauncher().launcherModel.getAllItems().filterNot { it in hiddenSet }, hidden)
        }

    class IndexedMatch(val app: AppInfo, private val position: Int) : Comparable<IndexedMatch> {
        /**
         * Positions are non-negative string indexes, so the subtraction cannot overflow.
         */
        override fun compareTo(other: IndexedMatch) = position - other.position
    }
}
