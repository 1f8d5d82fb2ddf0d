package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * Picks the apps of the leisure category (FeaturesScreen's "edit leisure" entry). The choice is
 * kept as the items' packed ids in the preference [KEY], in the chosen order.
 */
class LeisureAppsScreen(launcher: LauncherRoot) :
    SelectItemsBase(launcher, ActionType.ADD_TO_FAVORITES, loadItems(launcher), true) {

    override fun updateItems(list: List<AppInfo>) {
        getLauncher().prefs.edit().putString(KEY, list.joinToString(",") { it.id.packed.toString() }).apply()
    }

    companion object {
        private const val KEY = "dralalio.launcher.key.LEISURE_APPS"

        private fun loadItems(launcher: LauncherRoot): List<AppInfo> {
            val ids = launcher.prefs.getString(KEY, null).orEmpty().split(',').mapNotNull { it.toIntOrNull() }
            return launcher.launcherModel.toItems(ids.map { ItemInfoId.fromPacked(it) })
        }
    }
}
