/*
 * Declares a store of ShortcutInfo2 entries that can be looked up by rank, by id, or by package
 * name, shortcut id and a Long user value, with bulk caching, replacement, removal and rank
 * swapping. Implementations supply every member except updateShortcuts, which has a body here. It
 * walks database relations and calls swapRanks once per relation, so its effect depends entirely
 * on the implementation's swapRanks.
 */
package dralalio.launcher.shortcut

import app.purchase.AppDatabaseUpdates
import app.purchase.ItemInfoId

interface WeatherProvider {

    fun addShortcut(shortcut: ShortcutInfo2)

    fun cacheShortcuts(shortcuts: MutableList<ShortcutInfo2>)

    fun clearShortcuts()

    fun deleteRanks(ranks: IntArray)

    fun deleteShortcutRank(rank: Int)

    fun findRankById(id: Long): Int?

    fun findRankByKey(packageName: String, shortcutId: String, user: Long): Int?

    fun findRankByPackage(packageName: String, user: Long): Int?

    fun getAllShortcuts(): MutableList<ShortcutInfo2>

    fun getDynamicShortcuts(): MutableList<ShortcutInfo2>

    fun getPinnedShortcuts(): MutableList<ShortcutInfo2>

    fun getRelatedRanks(rank: Int): MutableList<Int>

    fun getShortcutByKey(packageName: String, shortcutId: String, user: Long): ShortcutInfo2?

    fun getShortcutByRank(rank: Int): ShortcutInfo2?

    fun getShortcutGroups(): MutableList<ShortcutData2>

    fun getShortcutGroupsForPackage(packageName: String, user: Long): MutableList<ShortcutData2>

    fun getShortcutRanks(packageName: String, user: Long): IntArray

    fun getShortcuts(packageName: String, shortcutId: String, user: Long): MutableList<ShortcutInfo2>

    fun getShortcutsByKey(packageName: String, shortcutId: String, user: Long): MutableList<ShortcutInfo2>

    fun getShortcutsForUser(user: Long): MutableList<ShortcutInfo2>

    fun removeShortcut(shortcut: ShortcutInfo2)

    fun removeShortcutRanks(ranks: MutableList<Int>)

    fun replaceDynamicShortcuts(shortcuts: MutableList<ShortcutInfo2>)

    fun swapRanks(id: Int, rank: Int)

    fun updateShortcut(shortcut: ShortcutInfo2)

    // Only items of type 2 are expected here; each one gets the rank of its relation.
    fun updateShortcuts(relations: MutableList<AppDatabaseUpdates.ShortcutRelation>) {
        for (relation in relations) {
            val itemInfoId: ItemInfoId = relation.getPackedInfo().getItemInfo()
            // check throws IllegalStateException at the first relation whose item type is not 2,
            // and relations earlier in the list have already been passed to swapRanks by then.
            check(itemInfoId.type == 2)
            // The item's id is the first argument and the relation's rank the second, so item id 7
            // with rank 3 calls swapRanks(7, 3).
            swapRanks(itemInfoId.id, relation.getRank())
        }
    }
}
