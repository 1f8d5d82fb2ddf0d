package dralalio.launcher.icon

import app.purchase.LabelFormatter
import dralalio.launcher.core.LauncherRoot
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Custom icon searching task
 * @param loader            scope the search is launched in
 * @param callback          receives the search result
 * @param sources           icon lists (the first one is the base list to search from)
 * @param icons             latest search results, searched again while the new string still contains the query
 * @param query             search string the latest results were found for
 * @param match             search string to match with current string
 * @param normalizer        formats the search string before it is matched
 */
class SearchCustomIconTask(private val loader: LauncherRoot, private val callback : CustomIconSearchViewModel, private val sources:List<IconItemList>, private val icons:List<CustomIconHsi>,
                           private val query: String?, match: String?,
                           private val normalizer: LabelFormatter) {

    class IconMatch(val icon : CustomIconHsi, val position: Int)

    inner class MatchComparator : Comparator<IconMatch> {
        override fun compare(lhs: IconMatch, rhs: IconMatch): Int {
            // Positions are non-negative indexes, so subtraction cannot overflow; "cam" found at 0
            // in "camera" sorts before "webcam" at 3.
            return lhs.position - rhs.position
        }
    }

    private val text = match

    class SearchResult(val icons: List<CustomIconHsi>, val query : String)

    init {
        loader.launch {
            // Matching runs off the caller's thread; the callback then runs back in the scope's
            // context.
            val task = withContext(Dispatchers.IO) {
                 search()
            }
            callback.onSearchFinished (task)
        }
    }

    private fun search() : SearchResult {
        // A null or empty string yields no icons and an empty query, so the next search starts
        // from the base list.
        if (text.isNullOrEmpty())
            return SearchResult (ArrayList(), "")

        val match = normalizer.format(text, false).lowercase(Locale.getDefault())
        val icons = filterIcons(match, icons, sources)
        return SearchResult(icons, match)
    }

    private fun filterIcons(match: String, allIcons : List<CustomIconHsi>, sources: List<IconItemList>) : List<CustomIconHsi> {
        val list = arrayListOf<IconMatch>()
        if (match.isNotEmpty()) {
            // Any name containing the new string also contains the previous query, so the previous
            // results already hold every match.
            if (!query.isNullOrEmpty() && match.contains(query)) {
                for (icon in allIcons) {
                    val pos = icon.iconItem.entryName.indexOf(match)
                    if (pos != -1)
                        list.add(IconMatch(icon, pos))
                }
                list.sortWith(MatchComparator())
            } else {
                if (sources.isNotEmpty()) {
                    // Only the first list is searched; further lists are ignored here.
                    val storage = sources.first().getItems()
                    for (icon in storage) {
                        val pos = icon.entryName.indexOf(match)
                        if (pos != -1)
                            list += IconMatch(
                                CustomIconHsi(loader, callback, icon),
                                pos
                            )
                    }
                    list.sortWith(MatchComparator())
                }
            }
        }
        return list.map { icon -> icon.icon }
    }
}

/** The search task under the argument names the search screen passes them by. */
fun SearchCustomIconTask(
    launcher: LauncherRoot,
    loader: CustomIconSearchViewModel,
    results: List<IconItemList>,
    existing: List<CustomIconHsi>,
    labels: LabelFormatter,
    pendingPackage: String?,
    query: String?
) = SearchCustomIconTask(
    loader = launcher,
    callback = loader,
    sources = results,
    icons = existing,
    query = pendingPackage,
    match = query,
    normalizer = labels
)
