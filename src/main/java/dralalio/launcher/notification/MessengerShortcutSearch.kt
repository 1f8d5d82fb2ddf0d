package dralalio.launcher.notification

import android.content.Context
import androidx.core.app.RemoteActionCompat
import app.purchase.ActionRequest
import app.purchase.Comparators
import app.purchase.ShortcutSearch
import app.purchase.ShortcutSearchProvider

object WhisperShortcutSearch {

    // Orders matches by descending start offset.
    class ScoreComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = Comparators.compare(
            (o2 as ShortcutSearch.Match).start,
            (o1 as ShortcutSearch.Match).start
        )
    }

    fun search(
        query: CharSequence,
        timeoutMs: Long,
        context: Context
    ): List<NotificationAction> {
        if (query.isEmpty()) {
            return emptyList()
        }

        val searcher = ShortcutSearchProvider.get(context).searcher

        // Over-long queries are cut to the searcher's limit. With a limit of 32, a 50-character
        // query keeps its first 32.
        val finalQuery = if (query.length > searcher.maxLength()) {
            query.subSequence(0, searcher.maxLength())
        } else {
            query
        }

        val searchQuery = ShortcutSearch.Query.Builder(finalQuery)
            .also { it.setTimeout(timeoutMs) }
            .build()

        // Any exception from the search counts as no matches.
        val response = try {
            searcher.search(searchQuery)
        } catch (e: Exception) {
            null
        }

        if (response?.matches.isNullOrEmpty()) {
            return emptyList()
        }

        val compatActions = ArrayList<NotificationAction>(2)
        val compatNames = ArrayList<String>(2)

        // Matches that start later come first. At most two results are kept, each with a distinct
        // name.
        for (match in response!!.matches.sortedWith(ScoreComparator())) {
            if (match.size() == 0) { continue }

            val name = match.getToken(0)

            // Skips empty names, scores of 0.9 or below, and names already added.
            if (name == "" || match.score(name) <= 0.9 || name in compatNames) {
                continue
            }

            // Match offsets index into the truncated query, not the caller's original text.
            val actionQuery = ActionRequest.Query.Builder(
                finalQuery.subSequence(match.start, match.end), 0, match.end - match.start
            ).also { it.setTimeout(timeoutMs) }
                .build()
            val actionResponse = searcher.getAction(actionQuery)

            // A match with no remote action is skipped and does not count toward the limit of two.
            val compatAction: RemoteActionCompat = actionResponse.remoteAction.firstOrNull() ?: continue

            compatActions.add(NotificationAction.from(compatAction, context))
            compatNames.add(name)

            if (compatActions.size >= 2) {
                break
            }
        }

        return compatActions
    }

}
