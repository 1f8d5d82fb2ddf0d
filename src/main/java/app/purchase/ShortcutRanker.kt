/*
 * Scores a recent item for ordering, where a higher number means a higher rank. Items in the
 * constructor's list score from 3 upward by position. Items from a fixed set of well-known
 * packages or with certain flag patterns score 2, preferred items score 1, and all others score 0.
 */
package app.purchase

class ShortcutRanker(private val items: List<RecentItem>) {

    fun rankOf(item: RecentItem, flags: Long, preferred: Boolean): Int {
        // Explicitly listed items rank above everything else, in list order
        if (items.isNotEmpty()) {
            val indexOf = items.indexOf(item)
            if (indexOf >= 0) {
                // Index 0 gives 3 and index 2 gives 5, so every listed item scores above the fixed
                // values below.
                return indexOf + 3
            }
        }
        val packageName = item.component.packageName
        if (packages.contains(packageName)) {
            return 2
        }
        // Some flag combinations rank like the well-known apps
        if (flags != 0L) {
            // Each test needs every bit of its mask to be set in flags, not just some of them.
            if (flags and 0x601f40L == 6299456L) {
                return 2
            }
            if (flags and 0x70000L == 458752L) {
                return 2
            }
        }
        if (preferred) {
            return 1
        }
        return 0
    }

    companion object {
        /**
         * Built on the first read of packages, with no locking.
         */
        private val appPackages: Lazy<Set<String>> = lazy(LazyThreadSafetyMode.NONE) {
            setOf(
                    "com.google.android.apps.photos",
                    "com.google.android.apps.maps",
                    "com.google.android.gm",
                    "com.google.android.deskclock",
                    "com.whatsapp",
                    "com.facebook.orca",
                    "com.google.android.youtube",
                    "com.spotify.music",
                    "com.instagram.android",
                    "com.snapchat.android",
                    "com.viber.voip",
                    "com.twitter.android",
                    "com.google.android.music",
                    "com.google.android.calendar",
                    "com.netflix.mediaclient",
                    "bbc.iplayer.android")
        }

        private val packages get() = appPackages.value
    }
}
