/*
 * Uses the platform text classifier to find entities in a query and turn at most two of them into
 * notification actions. search cuts the query to the classifier's link-length limit and asks for
 * links. It walks them from the latest start offset to the earliest. For each confident entity
 * type not yet used, it classifies that span alone and keeps its first action.
 */
package dralalio.launcher.notification

import android.content.Context
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLinks
import androidx.core.app.RemoteActionCompat

object WhisperShortcutSearch {

    // Orders matches by descending start offset.
    class ScoreComparator<T> : Comparator<T> {
        /**
         * Swapping the arguments gives descending order, so links starting at 12 and 3 sort as 12
         * first; T must be a TextLink at runtime, or the cast throws.
         */
        override fun compare(o1: T, o2: T): Int = Integer.compare(
            (o2 as TextLinks.TextLink).start,
            (o1 as TextLinks.TextLink).start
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

        val searcher = context.getSystemService(TextClassificationManager::class.java).textClassifier

        // Offsets from the returned links refer to this possibly shortened text, so later
        // substrings are taken from finalQuery.
        val finalQuery = if (query.length > searcher.maxGenerateLinksTextLength) {
            query.subSequence(0, searcher.maxGenerateLinksTextLength)
        } else {
            query
        }

        val searchQuery = TextLinks.Request.Builder(finalQuery)
            .build()

        // Any exception from generateLinks is treated the same as finding no links.
        val response = try {
            searcher.generateLinks(searchQuery)
        } catch (e: Exception) {
            null
        }

        if (response?.links.isNullOrEmpty()) {
            return emptyList()
        }

        val compatActions = ArrayList<NotificationAction>(2)
        val compatNames = ArrayList<String>(2)

        for (match in response!!.links.sortedWith(ScoreComparator())) {
            if (match.entityCount == 0) { continue }

            val name = match.getEntity(0)

            // Skips empty entity types, scores of 0.9 or below, and types already used, so each
            // type gives at most one action.
            if (name == "" || match.getConfidenceScore(name) <= 0.9 || name in compatNames) {
                continue
            }

            // The selection covers the whole extracted span, from 0 to its length.
            val actionQuery = TextClassification.Request.Builder(
                finalQuery.subSequence(match.start, match.end), 0, match.end - match.start
            ).build()
            val actionResponse = searcher.classifyText(actionQuery)

            // A span whose classification offers no action is skipped.
            val compatAction: RemoteActionCompat = actionResponse.actions.firstOrNull()?.let(RemoteActionCompat::createFromRemoteAction) ?: continue

            compatActions.add(NotificationAction.Loop(compatAction, context))
            compatNames.add(name)

            if (compatActions.size >= 2) {
                break
            }
        }

        return compatActions
    }

}
