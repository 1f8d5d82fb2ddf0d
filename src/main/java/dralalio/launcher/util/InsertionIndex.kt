package dralalio.launcher.util

/**
 * The list index for a binary-search result: a found index stays, and a miss (-(insertion
 * point) - 1) gives the insertion point. Example: -3 gives 2.
 */
fun LauncherUtil.insertionIndex(searchResult: Int): Int =
    if (searchResult >= 0) searchResult else -(searchResult + 1)
