/*
 * Shows one icon pack's icons as a pickable list so the user can choose a new icon for a single
 * item. On its first update the screen takes the pack's categories from the icon manager's cache.
 * If none are cached, it streams them from the pack, adds tiles as icon batches arrive, and then
 * stores the finished categories back in the cache. Tiles get their drawables through
 * loadDrawable, which badges and caches an icon off the main thread, while getDrawable only reads
 * that cache. Picking an entry applies the chosen drawable to the item in the background and
 * selects the screen.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View
import app.purchase.ActionType
import app.purchase.AppEntry
import app.purchase.HomeScreenController
import app.purchase.AsyncUpdateScreen
import app.purchase.DrawableTinter
import app.purchase.ItemInfo
import app.purchase.SearchState
import app.purchase.StatefulItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
    ln: LauncherRoot,
    val source: IconPackData,
    private val customIcon: ItemInfo
) : AsyncUpdateScreen(ln, ActionType.CUSTOM_ICON), IconLoader {
    private var selectable = false
    /**
     * Holds up to 100 badged drawables keyed by resource id. Ids not yet passed through
     * loadDrawable read back as null.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)
    /**
     * Holds the icon categories. A non-empty list means loading has finished, and both
     * updateHsiListAndScrollbarAsync and reloadIcons depend on that.
     */
    var hsiList: List<IconItemList> = emptyList()
        private set
    private val iconRepository = ln.iconManager.newIconLoader()

    override fun addEntry(resource: IconResource) {
        launcher.launch {
            // The drawable is fetched on IO and applied only if the pack returns one. The onSelect
            // call below runs at once without waiting for this.
            val icon = withContext(Dispatchers.IO) { source.getDrawableById(resource.resourceId) }
            if (icon != null) {
                launcher.icons.launchApply(customIcon, DrawableIcon(resource, icon))
            }
        }
        onSelect()
    }

    override fun onHide() {
        super.onHide()
        // Clears the title search state that onShow set.
        launcher.settings.searchState.value = null
    }

    override fun onItemsChanged(
        itemsToAlpha: List<ItemInfo>,
        removes: List<ItemInfo>,
        adds: List<ItemInfo>
    ) {
    }

    @JvmName("isSelectableScreen")
    fun isSelectable(): Boolean {
        return selectable
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Does nothing on the first creation, because reloadIcons returns while hsiList is still
        // empty.
        reloadIcons()
    }

    private val titleState = SearchState(
        context.getString(
            R.string.concatenation_dot,
            context.getText(R.string.app_options_edit_icon),
            customIcon.titleText
        )
    )

    override fun getTitleState(): SearchState {
        return titleState
    }

    override fun onShow() {
        super.onShow()
        launcher.settings.searchState.value = titleState
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        if (hsiList.isNotEmpty()) {
            return
        }
        val lst = launcher.iconManager.getCachedIcons(source)
        if (lst != null) {
            hsiList = lst
            // Only the first category becomes tiles. For lists built from the pack, that first
            // category is the "All" one.
            setItems(
                hsiList.firstOrNull()
                    ?.getItems()
                    ?.map { CustomIconHsi(launcher, this, it) }
                    ?: ArrayList(0)
            )
        } else {
            launcher.settings.setBusy(true)
            // The finally block clears the busy flag even if collecting throws or the coroutine is
            // cancelled.
            try {
            setItems(mutableListOf())
            val all = mutableListOf<IconResource>()
            source.loadIconList().collect { loadData ->
                when (loadData) {
                    is IconPackData.IconListResult.Categories -> {
                        // Prepend a category holding every icon loaded so far
                        val categories = loadData.categories.toMutableList()
                        // all is the same list that later Icons batches append to, so this
                        // category keeps growing after it is inserted.
                        categories.add(0, IconItemList("All", all))
                        hsiList = categories
                    }

                    is IconPackData.IconListResult.Icons -> {
                        all.addAll(loadData.icons)
                        // New tiles are appended straight to itemList and then shown through
                        // refreshItems, so earlier tiles stay in place.
                        itemList.addAll(loadData.icons.map { icon ->
                            CustomIconHsi(launcher, this, icon)
                        })
                        refreshItems()
                    }
                }
            }
            // Caching happens only if a Categories result arrived. A pack that emits only Icons is
            // reloaded on every fresh screen.
            if (hsiList.isNotEmpty()) {
                launcher.iconManager.setCachedIcons(source, hsiList)
            }
            } finally {
                launcher.settings.setBusy(false)
            }
        }
    }

    override fun getSearchButton(): DrawableTinter? {
        return DrawableTinter(context, R.drawable.ic_search_24dp)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        // Two screens are equal only if they are equal at the base level and also share the same
        // pack and the same target item. hashCode mixes these same fields.
        if (!super.equals(other)) return false

        if (source != other.source) return false
        if (customIcon != other.customIcon) return false

        return true
    }

    override fun onSelect(): Boolean {
        if (super.onSelect()) {
            // The item is marked as pending on the scrollbar only when the base selection
            // succeeds.
            launcher.scrollbar.setPendingItem(customIcon, homeScreen.swipeController)
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + customIcon.hashCode()
        return result
    }

    override suspend fun loadDrawable(resourceId: Int): Drawable? {
        val icon = withContext(Dispatchers.IO) {
            iconRepository.createBadgedDrawable(
                source.getDrawableById(resourceId),
                launcher.userProfiles.currentUser(),
                false
            )
        }
        if (icon != null) {
            // Null results are not cached, so getDrawable keeps returning null and a later
            // loadDrawable call tries again.
            drawableCache.put(resourceId, icon)
        }
        return icon
    }

    override fun getDrawable(resourceId: Int): Drawable? {
        return drawableCache[resourceId]
    }

    /** setItems for a list of tiles (a copy is stored). */
    @JvmName("setTiles")
    private fun setItems(items: List<StatefulItem>) = setItems(ArrayList(items))

    private fun reloadIcons() {
        if (hsiList.isEmpty()) {
            return
        }
        // Opens a search over this screen's icons without forcing the switch.
        launcher.homeScreen.showSearch(CustomIconSearchViewModel(launcher, this), false)
    }
}

/** Opens [screen] (the search of the pack's icons) in the home list. */
private fun HomeScreenController.showSearch(screen: AppEntry, force: Boolean) = switchScreen(screen, force)

/**
 * Supplies the item name used in the title line.
 */
private val ItemInfo.titleText: CharSequence
    get() = getTitleText()
