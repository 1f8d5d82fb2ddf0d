/*
 * Refreshes stored launcher data for one kind of change (labels, icons, flags or all app
 * properties) and pushes the new data to the matching views on screen. With reinitOnStart true,
 * the constructor starts doInBackground through launcher.launch; otherwise the caller must call
 * it, and only once. doInBackground saves the cache state, then on the IO dispatcher runs
 * updateApps, updateShortcuts and updateLabels in that order. Each of these rewrites its stored
 * rows and queues a ChangeTracker entry for every on-screen view with a matching id. The queued
 * entries are dispatched afterwards, and the cache state is committed only for ALL_LABELS.
 */
package app.purchase

import android.content.pm.LauncherActivityInfo
import android.util.SparseArray
import dralalio.launcher.core.LauncherContext2
import dralalio.launcher.core.SystemStateChecker
import dralalio.launcher.shortcut.ShortcutData
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReinitItemInfoTask(
		private val launcher: LauncherContext2,
		private val reinitType: ReinitType,
		reinitOnStart: Boolean = true
) {
	private val userSerial = SystemStateChecker.loadUpdateTime(launcher)
	private val cacheStore = SystemStateChecker(launcher)
	private val database = launcher.database

	private val itemUpdater = ChangeTracker(launcher)
	private val labelHelper = LabelFormatter(launcher)

	/**
	 * Guards doInBackground: a second call fails the check and throws IllegalStateException before
	 * any work.
	 */
	private var started = false

	init {
		if (reinitOnStart) {
			launcher.launch { doInBackground() }
		}
	}

	private fun updateLabels() {
		// Widget rows change only for ALL_LABELS; every other type leaves them as stored.
		if (ReinitType.ALL_LABELS != reinitType) return
		val cachedWidgetInfoStore = database.getWidgetRegistry()
		val widgetEntries = cachedWidgetInfoStore.getEntries()
		val widgetViews = launcher.launcherModel.getWidgets()

		// update cache
		widgetEntries.forEach { widgetInfoCacheItem ->
			widgetInfoCacheItem.description = labelHelper.format(widgetInfoCacheItem.label)

			// A linear search for each entry. An entry with no live widget view is still written
			// back below but queues no change.
			val widgetView = widgetViews.firstOrNull { widgetInfoCacheItem.widgetId == it.getInfo().widgetId }

			if (widgetView != null) {
				val itemPrevious = ChangeTracker.WidgetEntry(widgetView, widgetInfoCacheItem)
				itemUpdater.addChild(itemPrevious, false)
			}

			cachedWidgetInfoStore.addEntry(widgetInfoCacheItem)
		}

	}

	private fun updateShortcuts() {
		// Shortcuts are refreshed only for ALL_LABELS and ALL_ICONS.
		if (reinitType != ReinitType.ALL_LABELS && reinitType != ReinitType.ALL_ICONS) return
		val shortcutsDb = database.getShortcutDao()
		val pinnedShortcuts = launcher.launcherModel.getShortcuts()
		val dynamicShortcuts = shortcutsDb.getDynamicShortcuts()

		// Below API 25 the map is empty, so provider is always null. ALL_LABELS then only
		// renormalizes the current label, and ALL_ICONS calls ensureIcon with a null provider.
		// When two entries share a label, associateBy keeps the last one.
		val shortcuts = if (SdkVersionFlags.isAtLeastApi25) {
			launcher.appLoader.getAllShortcutEntries().associateBy { it.label }
		} else {
			emptyMap<String, ShortcutData>()
		}

		val shortcutMapper = ShortcutMapper(launcher)

		//remove last used entry if we not default
		if (launcher.appLoader.isDefaultLauncher().not()) {
			dynamicShortcuts.forEach {
				if (it.getRank() == 0) {
					it.setLastUsed(0L)
				}
			}
		}

		// With no stored shortcuts nothing changes, so the write-back is skipped.
		if (dynamicShortcuts.isEmpty()) {
			return
		}

		dynamicShortcuts.forEach { item ->
			val provider = shortcuts[item.getTargetUri()]

			when (reinitType) {
				ReinitType.ALL_LABELS -> {
					if (provider != null) {
						// Bit 0x80 marks a user-overridden label. When it is set, the platform
						// label goes to componentName and the override in intentAction stays. When
						// it is not set, intentAction takes the platform label itself.
						if ((item.getFlags() and 0x80) == 0x80) {
							item.setComponentName(provider.getActivity())
						} else {
							item.setIntentAction(provider.getActivity())
						}

						val longLabel = provider
								.getLongLabel()
								?.toString()

						// The long label is stored only when it differs from the label. A null
						// long label always differs, so extraData becomes null.
						if (provider.getActivity() != longLabel) {
							item.setExtraData(longLabel)
						}
					}

					// The normalized label always comes from intentAction, so for an overridden
					// shortcut it is built from the user's text.
					item.setLabel(labelHelper.format(item.getIntentAction()))
				}

				ReinitType.ALL_ICONS -> {
					shortcutMapper.ensureIcon(item, provider, false)
				}
				else -> throw SwitchCaseException(reinitType)
			}

			// The on-screen pinned view is matched by shortcut id. A shortcut that is not pinned
			// queues no change.
			val c = pinnedShortcuts.firstOrNull { it.getInfo().itemId == item.getItemId() }

			if (c != null) {
				val itemPrevious = ChangeTracker.ShortcutEntry(c, item)

				itemUpdater.addChild(itemPrevious, true)
			}
		}

		// All shortcuts, changed or not, are written back in one replace call.
		dynamicShortcuts
				.also { shortcutsDb.replaceDynamicShortcuts(it) }
	}

	suspend fun doInBackground() {
		check(started.not())
		started = true

		val tag = "doInBackground: reinitializationType=$reinitType)"

		// The state is saved before any change. It is committed only after ALL_LABELS, once all
		// changes are dispatched.
		cacheStore.saveState()

		withContext(Dispatchers.IO) {
			updateApps()

			updateShortcuts()

			updateLabels()
		}

		// Runs after withContext returns, so changes are dispatched on the caller's context, not
		// on IO.
		itemUpdater.dispatchChanges()

		if (reinitType == ReinitType.ALL_LABELS) {
			cacheStore.commit()
		}
	}

    internal suspend fun updateApps() {
        val appCache = database.getAppCache()
        val all = launcher.appLoader.getInstalledApps()

        // Installed activities are keyed by AppKey. If two activities produce equal keys, the
        // later one wins.
        val keysAll = HashMap<AppKey, LauncherActivityInfo>(all.size)
        val cached = appCache.getAll()

        val cachedNew = SparseArray<AppCacheEntry>(cached.size)

        val itemHolder = AppEntityInitializer(launcher, emptyList(), userSerial, labelHelper)

        all.forEach { keysAll[AppKey(launcher, it)] = it }

        // Dropping this app's own package means its cached entry finds no match below, so it is
        // left as stored.
        if (reinitType == ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON) {
            keysAll.keys.removeAll { it.packageName == launcher.context.packageName }
        }

        for (index in cached.indices) {
            val entry = cached[index]
            val key = AppKey(launcher, entry)
            // This shadows the outer list. It is the installed activity matching the cached entry,
            // or null if that app is no longer found.
            val all = keysAll[key]

            if (all != null) {
                when (reinitType) {
                    ReinitType.ALL_LABELS -> {
                        itemHolder.refreshLabel(all, entry)
                    }
                    ReinitType.ALL_ICONS, ReinitType.APP_ICONS, ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON -> {
                        itemHolder.refreshIcon(all, entry)
                    }
                    ReinitType.APP_FLAGS -> {
                        itemHolder.refreshFlags(all, entry)
                    }
                    ReinitType.APP_ALL_PROPERTIES -> {
                        // Only APP_ALL_PROPERTIES puts a new object into the slot. The other cases
                        // change entry in place, so cached[index] is still that entry.
                        cached[index] = itemHolder.updateApp(all, entry, firstTimeVisible = true)
                    }
                }

                cachedNew.put(entry.getItemId(), cached[index])
            }

        }

        // Null pages are skipped. A page gets a change only if its item id was refreshed above.
        launcher.launcherModel.getPages().forEach {
            if (it != null) {
                val newItem = cachedNew[it.getInfo().itemId]

                if (newItem != null) {
                    val itemPrevious = ChangeTracker.ItemPlacement(it, newItem)

                    itemUpdater.addChild(itemPrevious, true)
                }
            }
        }


        // The whole array is written back, including entries that had no installed match and so
        // were not changed.
        appCache.updateAll(*cached)
    }

	enum class ReinitType {
		ALL_LABELS,
		ALL_ICONS,
		APP_ICONS,
		APP_ICONS_WITHOUT_LAUNCHER_ICON,
		APP_FLAGS,
		APP_ALL_PROPERTIES,
	}
}

// The fields read and written above, under the names used there.
private fun AppInfo.getInfo(): ItemInfoId = id

/**
 * itemId and widgetId both read the same id field, so widget and item matching compare that one
 * value.
 */
private val ItemInfoId.itemId: Int
	get() = id

private val ItemInfoId.widgetId: Int
	get() = id

private fun ShortcutInfo2.getItemId(): Int = shortcutId

private fun ShortcutInfo2.getRank(): Int = rank

private fun ShortcutInfo2.setLastUsed(time: Long) {
	lastUsed = time
}

/** The shortcut id. */
private fun ShortcutInfo2.getTargetUri(): String = targetUri

/** The flags column, which holds the label-override bit 0x80 (see ShortcutMapper.setLabelOverride). */
private fun ShortcutInfo2.getFlags(): Int = iconRes

/** The label as shown, overridden or not. */
private fun ShortcutInfo2.getIntentAction(): String = intentAction

private fun ShortcutInfo2.setIntentAction(label: String) {
	intentAction = label
}

/** The original label, kept while the label is overridden. */
private fun ShortcutInfo2.setComponentName(label: String?) {
	componentName = label
}

/** The long label, kept when it differs from the label. */
private fun ShortcutInfo2.setExtraData(longLabel: String?) {
	extraData = longLabel
}

/** The normalized label. */
private fun ShortcutInfo2.setLabel(normalizedLabel: String) {
	category = normalizedLabel
}

/** The shortcut's label as the platform gives it (see ShortcutMapper.fromAppInfo). */
private fun ShortcutData.getActivity(): String = shortcutKey

private fun ShortcutData.getLongLabel(): CharSequence? = disabledMessage
