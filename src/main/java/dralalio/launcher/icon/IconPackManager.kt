/*
 * Groups two icon-pack helpers that share no state: a comparator that orders IconPackInfo entries
 * by package name, and a store opener that builds a market search URL from a string resource and
 * passes it to UrlLauncher.
 */
package dralalio.launcher.icon

import android.net.Uri
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.UrlLauncher

class IconPackManager {

    object IconSortComparator : Comparator<IconPackInfo> {
        override fun compare(d: IconPackInfo, d1: IconPackInfo): Int {
            // Only package names are compared, so entries with equal names compare as equal.
            return compareValues(d.packageName, d1.packageName)
        }
    }

    object IconPackStoreOpener {
        /**
         * With invoke, callers can use the object itself as a function taking the same two
         * arguments.
         */
        operator fun invoke(dialog: SimpleDialogSheet, view: View?) {
            openIconPackSearch(dialog, view)
        }

        /** Opens application store app on icon pack search page.  */
        fun openIconPackSearch(dialog: SimpleDialogSheet, view: View?) {
            val query: String = dialog.ui.getString(R.string.pref_icon_pack)
            // Uri.encode percent-encodes the query, so spaces or symbols in the resource text stay
            // inside the q parameter.
            UrlLauncher.openUrl(
                    dialog.ui,
                    "market://search?q=" + Uri.encode(query) + "&c=apps",
                    view
            )
        }
    }
}
