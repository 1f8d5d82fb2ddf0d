/*
 * Builds and runs the list of option rows in an item's details sheet. The init block picks rows by
 * the kind of item shown: a widget, an app, a shortcut, a Sesame result or the home button, or the
 * launcher's own rows when reserved is set. A SortedList ordered by EventType passes those rows to
 * the RecyclerView. Each row is a DetailsItem whose style picks the holder layout and whose bind
 * fills that holder. Every holder shares one click listener, which maps the row's action onto
 * settings feeds, dialogs, repositories or activity launches and then notifies the dialog. Rows
 * whose action sorts after MORE stay hidden until the MORE row is tapped.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.UserHandle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import common.SettingsController
import common.withNewTaskFlags
import dralalio.launcher.R
import dralalio.launcher.dialog.DelegatingAction
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.shortcut.ShortcutManager
import dralalio.launcher.shortcut.pinSesameShortcut
import dralalio.launcher.util.DialogUtil
import purchase.Feature
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.sesame.SesameAppInfo
import dralalio.launcher.sesame.SesameShortcutInfo
import dralalio.launcher.shortcut.ShortcutInfo3 as ShortcutInfo
import dralalio.launcher.util.Intents
import dralalio.launcher.util.LaunchOptions
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.widget.ResizeTutorial
import dralalio.launcher.widget.WidgetDialogs
import dralalio.launcher.widget.LauncherWidgetItem as WidgetItemInfo
import java.util.Collections
import kotlinx.coroutines.launch

/**
 * Owns the sorted rows for one sheet; when reserved is true it shows the launcher's own rows
 * (settings and, while Pro is not unlocked, the upgrade row) and ignores the kind of
 * dataSource.itemInfo.
 */
class DetailsAdapter(private val host: LauncherRoot,
	private val listener: DetailsDialog,
	private val dataSource: ItemHolder,
	reserved: Boolean) : RecyclerView.Adapter<DetailsAdapter.DetailsViewHolder>() {

	/**
	 * Base row: compareTo sorts by EventType declaration order, so the order in which the builders
	 * add rows never decides where a row appears. A plain DetailsItem is never selectable and
	 * binds nothing, which is all the divider row needs.
	 */
	open inner class DetailsItem(val action: EventType, val id: Long, val style: DetailsViewType) : Comparable<DetailsItem> {
		/**
		 * Private and never written in this class, so it stays 0 and two rows with the same action
		 * compare as equal.
		 */
		private var order = 0

		open fun isSelectable(): Boolean {
			return false
		}

		open fun bind(holder: RecyclerView.ViewHolder) {
		}

		override fun compareTo(other: DetailsItem): Int {
			val compare = action.compareTo(other.action)
			if (compare == 0) {
				return order - other.order
			}
			return compare
		}

		open fun onClicked(holder: RecyclerView.ViewHolder, view: View?) {
		}
	}

	/**
	 * Each resource id defaults to 0, and its drawable or text is looked up through the adapter's
	 * context only when the id is non-zero. Passing drawable, titleText or summaryText directly
	 * skips the lookup, as SwitchItem and the upgrade row do. Because these defaults read the
	 * adapter's context, rows can only be built after init has set context.
	 */
	open inner class ActionItem(action: EventType,
		@DrawableRes iconRes: Int = 0,
		private val drawable: Drawable? = if (iconRes != 0) context.getDrawable(iconRes) else null,
		@StringRes titleRes: Int = 0,
		private val titleText: CharSequence? = if (titleRes != 0) context.getString(titleRes) else null,
		@StringRes summaryRes: Int = 0,
		private val summaryText: CharSequence? = if (summaryRes != 0) context.getString(summaryRes) else null,
		id: Long = StyleFactory.getSettings(),
		style: DetailsViewType = DetailsViewType.DVT_DEFAULT,
		private var enabled: Boolean = true) : DetailsItem(action, id, style) {

		/**
		 * Disabled rows, such as the system-app and calendar notes built with enabled = false,
		 * report false here, so the click listener ignores taps on them.
		 */
		final override fun isSelectable(): Boolean {
			return enabled
		}

		override fun bind(holder: RecyclerView.ViewHolder) {
			super.bind(holder)

			// The cast holds because every style an ActionItem is built with (default, secondary
			// text, switch) maps in onCreateViewHolder to a TileViewHolder or its SwitchViewHolder
			// subclass.
			val tileHolder = holder as TileViewHolder
			tileHolder.iconView?.setImageDrawable(drawable)

			tileHolder.headerView?.text = titleText

			val contentView = tileHolder.contentView
			if (contentView != null) {
				val summary = summaryText
				// A null or empty summary sets the content view to GONE instead of leaving it
				// alone, so a recycled tile does not keep showing the summary of the row it held
				// before.
				if (!summary.isNullOrEmpty()) {
					contentView.visibility = View.VISIBLE
					contentView.text = summary
				} else {
					contentView.visibility = View.GONE
				}
			}
		}
	}

	/**
	 * Gets its drawable and texts already resolved, not as resource ids. The checked state is
	 * fixed when the row is built, and bind writes it into the switch on every bind.
	 */
	inner class SwitchItem(action: EventType, id: Long, style: DetailsViewType, drawable: Drawable?,
		titleText: CharSequence?, summaryText: CharSequence?,
		private val checked: Boolean) : ActionItem(action, drawable = drawable, titleText = titleText,
		summaryText = summaryText, id = id, style = style) {

		override fun bind(holder: RecyclerView.ViewHolder) {
			super.bind(holder)

			(holder as SwitchViewHolder).switch.isChecked = checked
		}

		/**
		 * Reached only after onSwitchToggled has accepted the new state, so the toggle just brings
		 * the switch in line with the feed change already made.
		 */
		override fun onClicked(holder: RecyclerView.ViewHolder, view: View?) {
			super.onClicked(holder, view)

			(holder as SwitchViewHolder).switch.toggle()
		}
	}

	/**
	 * Always selectable; tapping it is handled by expandMore in the click listener, not by
	 * onClicked.
	 */
	inner class MoreItem(action: EventType, id: Long, style: DetailsViewType) : DetailsItem(action, id, style) {
		private val enabled = true

		override fun isSelectable(): Boolean {
			return enabled
		}
	}

	open class DetailsViewHolder(view: View, adapter: DetailsAdapter) : RecyclerView.ViewHolder(view) {

		/**
		 * Every holder, including the divider and MORE holders, registers the shared click
		 * listener here when it is constructed, through createSwitchHolder.
		 */
		init {
			adapter.createSwitchHolder(this, view)
		}
	}

	class SwitchViewHolder(view: View, adapter: DetailsAdapter) : TileViewHolder(view, adapter) {

		/**
		 * Declared non-null, so the switch layout must contain compound_button; if the view is
		 * missing, building the holder fails.
		 */
		val switch: SwitchCompat = view.findViewById(R.id.compound_button)
	}

	open class TileViewHolder(view: View, adapter: DetailsAdapter) : DetailsViewHolder(view, adapter) {

		/**
		 * These views are nullable, so a layout without one of these ids still binds;
		 * ActionItem.bind skips any view that is missing.
		 */
		val iconView: ImageView? = view.findViewById(R.id.icon_image_view)

		val headerView: TextView? = view.findViewById(R.id.header_text_view)

		val contentView: TextView? = view.findViewById(R.id.content_text_view)
	}

	private val context: Context
	/**
	 * Built only on first read, which happens only when some rows sort after MORE. expandMore
	 * later removes this same instance, which SortedList finds by comparison and id.
	 */
	private val moreItem: Lazy<MoreItem>
	private val items: SortedList<DetailsItem>
	private val itemInfo: ItemInfo
	/**
	 * createButton runs on first read only, which happens when the upgrade row is built or when it
	 * is tapped.
	 */
	private val detailsInfo: Lazy<PurchaseModel.DialogConfig>
	// actions ordered after MORE, shown only once MORE is tapped
	private val visibleItems: List<DetailsItem>

	/**
	 * Order matters: context must be set first because row defaults read it, and items and
	 * itemInfo must exist before any row is built or added.
	 */
	init {
		context = host.context
		moreItem = lazy { MoreItem(EventType.MORE, StyleFactory.getSettings(), DetailsViewType.DVT_MORE) }
		// forwards every change of the sorted list to this adapter
		items = SortedList(DetailsItem::class.java, object : SortedList.Callback<DetailsItem>() {
			override fun onInserted(first: Int, second: Int) {
				this@DetailsAdapter.notifyItemRangeInserted(first, second)
			}

			override fun onRemoved(first: Int, second: Int) {
				this@DetailsAdapter.notifyItemRangeRemoved(first, second)
			}

			override fun onMoved(first: Int, second: Int) {
				this@DetailsAdapter.notifyItemMoved(first, second)
			}

			// Rows match by id, and the same id is the stable id returned by getItemId.
			override fun areItemsTheSame(item1: DetailsItem, item2: DetailsItem): Boolean {
				return item1.id == item2.id
			}

			override fun areContentsTheSame(item1: DetailsItem, item2: DetailsItem): Boolean {
				// Always false, so SortedList treats a matched replacement as changed and calls
				// onChanged, which makes the row rebind.
				return false
			}

			override fun onChanged(first: Int, second: Int) {
				this@DetailsAdapter.notifyItemRangeChanged(first, second)
			}

			override fun compare(o1: DetailsItem, o2: DetailsItem): Int {
				return o1.compareTo(o2)
			}
		})

		itemInfo = dataSource.itemInfo
		detailsInfo = lazy {
			host.scrollBar.createButton(true, PurchaseOrigin.DETAILS)
		}

		setHasStableIds(true)
		val dataItems: List<DetailsItem>
		dataItems = if (reserved) {
			launcherItems()
		} else {
			// The runtime type of itemInfo picks the builder; any type not listed throws
			// SwitchCaseException, so no adapter can be built for it.
			when (itemInfo) {
				is WidgetItemInfo -> widgetItems()
				is AppInfoShortcut -> appItems()
				is ShortcutInfo -> shortcutItems(itemInfo)
				is SesameAppInfo -> sesameItems()
				is SesameShortcutInfo -> sesameItems()
				is NiagaraButtonInfo -> settingsItems()
				else -> throw SwitchCaseException("wrong itemInfo type")
			}
		}

		val moreOrdinal = EventType.MORE.ordinal
		visibleItems = dataItems.filter { details -> details.action.ordinal > moreOrdinal }

		// If no row sorts after MORE, all rows are shown and there is no MORE row. Otherwise only
		// the rows before MORE go in, plus the MORE row, and the rest wait in visibleItems. A row
		// whose action is MORE matches neither filter, but createItem has no MORE case, so no
		// builder produces one.
		if (visibleItems.isEmpty()) {
			items.addAll(dataItems)
		} else {
			val filteredItems = ArrayList<DetailsItem>()
			filteredItems.addAll(dataItems.filter { details -> details.action.ordinal < moreOrdinal })
			filteredItems.add(moreItem.value)
			items.addAll(filteredItems)
		}
	}

	private fun sesameItems(): List<DetailsItem> {
		return listOf(createItem(EventType.SESAME_SHORTCUT_ADD))
	}

	/**
	 * These rows are built directly because createItem has no case for the home-button actions.
	 */
	private fun settingsItems(): ArrayList<DetailsItem> {
		val actions = ArrayList<DetailsItem>()
		actions.add(ActionItem(EventType.NIAGARA_BUTTON_TAP_ACTION, R.drawable.ic_touch_app_24dp,
			titleRes = R.string.app_option_fab_tap_action))
		actions.add(ActionItem(EventType.NIAGARA_BUTTON_SWIPE_UP_ACTION, R.drawable.ic_arrow_upward_24dp,
			titleRes = R.string.app_option_fab_swipe_up_action))
		actions.add(ActionItem(EventType.NIAGARA_BUTTON_ICON_TYPE, R.drawable.ic_niagara_outlined,
			titleRes = R.string.app_option_fab_use_niagara_icon))
		return actions
	}

	/**
	 * Fills actions for an app or pinned shortcut; the add order does not matter because the
	 * SortedList sorts by action. An item that is not interactive gets only the install and remove
	 * rows.
	 */
	private fun addActionItems(widgetInfo: LauncherItemInfo, actions: MutableList<DetailsItem>) {
		if (!widgetInfo.isInteractive()) {
			actions.add(createItem(EventType.INSTALL))
			actions.add(createItem(EventType.REMOVE_UNINSTALLED))
			return
		}

		// Feed membership is read once, when the adapter is built, so the rows show the feeds as
		// they were when the sheet opened.
		val itemSource = dataSource.itemSource
		val settings = host.settings
		val fromHome = itemSource == ItemSource.HOME
		val favorite = settings.favorites.contains(widgetInfo)
		val blacklisted = settings.blacklist.contains(widgetInfo)
		val includeTemporarySuggestion = settings.restrictions.contains(widgetInfo)
		val hasPackage = widgetInfo is AppInfoShortcut
		val isSystem = widgetInfo is AppInfoShortcut && widgetInfo.isSystemApp
		val isFolder = widgetInfo is ShortcutInfo && widgetInfo.isFolder
		// While adding to favourites or to the blacklist, only the uninstall row or system-app
		// note, and the calendar note, are added before the return below.
		val searching = itemSource == ItemSource.ADD_TO_FAVORITES || itemSource == ItemSource.BLACKLIST_ADD

		if (hasPackage) {
			if (isSystem) {
				actions.add(ActionItem(EventType.NO_UNINSTALL, summaryRes = R.string.app_options_system_app_explanation,
					style = DetailsViewType.DVT_SECONDARY_TEXT, enabled = false))
			} else {
				actions.add(createItem(EventType.UNINSTALL))
			}

			// When bit 0x4000 of lastUpdated is set, a disabled, unselectable note row is added.
			if (((widgetInfo as AppInfoShortcut).lastUpdated and 0x4000L) == 0x4000L) {
				actions.add(ActionItem(EventType.CALENDAR_LAUNCH_TIP, summaryRes = R.string.pref_calendar_agenda_launch_tip_long,
					style = DetailsViewType.DVT_SECONDARY_TEXT, enabled = false))
			}
		}

		if (searching) {
			return
		}

		actions.add(createItem(EventType.EDIT_ICON_OR_NAME))

		// Hidden items get a remove row (the folder variant for folders). Otherwise a non-folder
		// opened from home gets EXPANDED_BL_ADD and anything else gets BL_ADD; both go through
		// ItemInfo.removeItem when tapped.
		if (blacklisted) {
			actions.add(createItem(if (isFolder) EventType.BL_REMOVE_FOLDER else EventType.BL_REMOVE))
		} else {
			if (fromHome && !isFolder) {
				actions.add(createItem(EventType.EXPANDED_BL_ADD))
			} else {
				actions.add(createItem(EventType.BL_ADD))
			}
		}

		if (widgetInfo is AppInfoShortcut && widgetInfo.hasUsageSettingsIntent()) {
			actions.add(createItem(EventType.USAGE_STATS))
		}

		// restrictions is the most-used blacklist. An item already in it gets SUGGESTIONS_ADD,
		// whose click takes it out. An item opened from home that is not a favourite but is in
		// mostUsed gets SUGGESTIONS_REMOVE, whose click adds it to the blacklist.
		if (includeTemporarySuggestion) {
			actions.add(createItem(EventType.SUGGESTIONS_ADD))
		} else if (fromHome && !favorite && host.settings.suggestions.contains(widgetInfo)) {
			actions.add(createItem(EventType.SUGGESTIONS_REMOVE))
		}

		if (favorite) {
			actions.add(createItem(EventType.FAVORITES_EDIT))
		} else if (blacklisted) {
			actions.add(createItem(EventType.FAVORITES_ADD_FROM_BLACKLIST))
		} else {
			actions.add(createItem(EventType.FAVORITES_ADD))
		}

		// pinned needs both membership in the media feed and Pro. Without Pro and with bit 0x10
		// clear, the row is MEDIA_EXPANDED and unchecked. With Pro and in the media feed, it is
		// MEDIA_COLLAPSED and checked. With bit 0x10 set and not pinned, it is MEDIA_COLLAPSED and
		// unchecked.
		val pinned = settings.pinned.contains(widgetInfo) && host.scrollBar.state.location
		val updateBits = if (hasPackage) (widgetInfo as AppInfoShortcut).lastUpdated else 0L
		val permissionDenied = (updateBits and 0x10L) == 0x10L
		if (!pinned && !permissionDenied) {
			actions.add(switchItem(EventType.MEDIA_EXPANDED, false))
		} else {
			actions.add(switchItem(EventType.MEDIA_COLLAPSED, pinned))
		}
	}

	private fun widgetItems(): ArrayList<DetailsItem> {
		val actions = ArrayList<DetailsItem>()
		actions.add(createItem(EventType.WIDGET_RESIZE))
		actions.add(createItem(EventType.WIDGET_FILL_SCREEN))
		actions.add(createItem(EventType.WIDGET_REPLACE_CLOCK))
		actions.add(createItem(EventType.WIDGET_REPLACE))
		actions.add(createItem(EventType.WIDGET_REMOVE))
		return actions
	}

	/**
	 * Only the two media actions have a switch row; any other action throws.
	 */
	private fun switchItem(action: EventType, checked: Boolean): SwitchItem {

		when (action) {
			EventType.MEDIA_COLLAPSED, EventType.MEDIA_EXPANDED -> return SwitchItem(action, StyleFactory.getSettings(),
				DetailsViewType.DVT_SWITCH,
				context.getDrawable(R.drawable.ic_music_note_24dp),
				context.getText(R.string.app_options_music),
				context.getText(R.string.app_options_music_summary), checked)

			else -> throw SwitchCaseException(action)
		}
	}

	/**
	 * Returns whether the switch may flip. Pro is checked again at click time: without it the
	 * feature preview opens, false comes back, and both the switch and the media feed stay as they
	 * were.
	 */
	private fun onSwitchToggled(item: DetailsItem, checked: Boolean): Boolean {
		val action = item.action
		when (action) {
			EventType.MEDIA_COLLAPSED, EventType.MEDIA_EXPANDED -> {
				if (!host.scrollBar.state.location) {
					host.scrollBar.setState(null, PurchaseOrigin.FEATURE_PREVIEW)
					return false
				}

				if (checked) {
					host.settings.pinned.addItem(getLauncherItem())
				} else {
					host.settings.pinned.removeItem(getLauncherItem())
				}

				return true
			}

			else -> throw SwitchCaseException(item.action)
		}
	}

	private fun appItems(): ArrayList<DetailsItem> {
		val actions = ArrayList<DetailsItem>()
		addActionItems(getLauncherItem(), actions)
		return actions
	}

	/**
	 * A shortcut that is not pinned gets only the add row; a pinned one gets the app rows plus a
	 * remove row for a folder or a shortcut.
	 */
	private fun shortcutItems(shortcut: ShortcutInfo): ArrayList<DetailsItem> {
		val actions = ArrayList<DetailsItem>()

		if (shortcut.isPinned) {
			addActionItems(getLauncherItem(), actions)

			if (shortcut.isFolder) {
				actions.add(createItem(EventType.FOLDER_REMOVE))
			} else {
				actions.add(createItem(EventType.SHORTCUT_REMOVE))
			}
		} else {
			actions.add(createItem(EventType.SHORTCUT_ADD))
		}

		return actions
	}

	/**
	 * Throws SwitchCaseException carrying the item's toString when dataSource.itemInfo is not a
	 * LauncherItemInfo.
	 */
	private fun getLauncherItem(): LauncherItemInfo {
		val widgetInfo = dataSource.itemInfo
		if (widgetInfo is LauncherItemInfo) {
			return widgetInfo
		}

		throw SwitchCaseException(widgetInfo.toString())
	}

	private fun createSwitchHolder(holder: DetailsViewHolder, view: View) {
		// Click flow: resolve the row, ignore unselectable rows, then either try the switch or
		// dispatch on the action, and finally notify the listener unless a branch returned early.
		view.setOnClickListener { clicked ->
			val position = holder.bindingAdapterPosition
			// NO_POSITION means the holder is not bound to a current row, for example while its
			// row is being removed, so the click is dropped.
			if (position == RecyclerView.NO_POSITION) {
				return@setOnClickListener
			}

			val actionItem = items[position]
			if (!actionItem.isSelectable()) {
				return@setOnClickListener
			}

			if (holder is SwitchViewHolder) {
				// The new state is the opposite of the switch's current state; the switch itself
				// flips only through onClicked once the change is accepted.
				val checked = !holder.switch.isChecked
				if (onSwitchToggled(actionItem, checked)) {
					actionItem.onClicked(holder, clicked)
				}
			} else {
				// Only non-switch rows are logged here; switch clicks skip the event log.
				host.eventLogger.logTypedEvent(actionItem.action)
				when (actionItem.action) {
					EventType.NO_UNINSTALL -> {
					}

					EventType.FAVORITES_ADD, EventType.FAVORITES_ADD_FROM_BLACKLIST -> {
						host.settings.favorites.addItem(getLauncherItem())
						host.homeScreen.showFab()
					}

					EventType.FAVORITES_EDIT -> host.homeScreen.pushScreen(FavoritesScreen(host))

					EventType.FOLDER_REMOVE -> {
						val repository = host.shortcutRepository
						val launcherItem = getLauncherItem()
						repository.deleteShortcut(launcherItem as ShortcutInfo)
					}

					EventType.SHORTCUT_REMOVE -> host.shortcutRepository.removeShortcut(getLauncherItem())

					// All three go through ItemInfo.removeItem: a widget is removed through its
					// own onRemove, and any other item is added to the hidden apps.
					EventType.REMOVE_UNINSTALLED, EventType.BL_ADD, EventType.EXPANDED_BL_ADD -> getLauncherItem().removeItem(host)

					EventType.SHORTCUT_ADD, EventType.SESAME_SHORTCUT_ADD -> ViewUtils.showConfirmDialog(host, getLauncherItem())

					EventType.BL_REMOVE, EventType.BL_REMOVE_FOLDER -> host.settings.blacklist.removeItem(getLauncherItem())

					// Only AppInfoShortcut items get this row; the check repeats here so itemInfo
					// can be smart-cast.
					EventType.USAGE_STATS -> if (itemInfo is AppInfoShortcut) {
						itemInfo.launchUsageSettings(clicked)
					}

					EventType.SUGGESTIONS_REMOVE -> host.settings.restrictions.addItem(getLauncherItem())

					EventType.SUGGESTIONS_ADD -> host.settings.restrictions.removeItem(getLauncherItem())

					// MORE expands in place and returns before onAlreadyShown, as do the branches
					// below that open dialogs: WIDGET_REPLACE, fill screen, swap clock, the
					// settings menu, edit icon and icon type.
					EventType.MORE -> {
						expandMore()
						return@setOnClickListener
					}

					EventType.WIDGET_REPLACE -> {
						host.dialogs.show(DelegatingAction(SettingsDialogFactory))
						return@setOnClickListener
					}

					EventType.WIDGET_FILL_SCREEN -> {
						WidgetDialogs.showFillScreenDialog(host,
								getLauncherItem() as WidgetItemInfo)
						return@setOnClickListener
					}

					EventType.WIDGET_REPLACE_CLOCK -> {
						WidgetDialogs.showSwapClockDialog(host)
						return@setOnClickListener
					}

					EventType.WIDGET_RESIZE -> ResizeTutorial.showTutorial(host)

					EventType.WIDGET_REMOVE -> getLauncherItem().removeItem(host)

					EventType.INSTALL -> {
						// The app-info screen is started from the adapter's context with new-task
						// flags, because putFragmentArgs only applies withNewTaskFlags.
						val intent = Intents.appInfoIntent(context, getLauncherItem().appKey.packageName)
						val launchContext = context

						intent.putFragmentArgs()
						intent.sourceBounds = clicked?.getScreenBounds()

						// Options come from the clicked view when LaunchOptions can build them,
						// otherwise from the context's defaults.
						val options = LaunchOptions.getOptions(clicked) ?: LaunchOptions.defaultOptions(launchContext)

						// A missing activity shows the app-not-available message; any other
						// failure is reported through ErrorHandler, so the click never throws out
						// of the listener.
						try {
							launchContext.startActivity(intent, options)
						} catch (e: ActivityNotFoundException) {
							ErrorHandler.showAppNotAvailable(launchContext)
						} catch (e: Exception) {
							ErrorHandler.reportError(launchContext, e)
						}
					}

					EventType.UNINSTALL -> {
						val appKey = getLauncherItem().appKey
						// The entry pairs the package name with the user's serial number; a null
						// user falls back to the current process user inside getTimestamp.
						val entry = PackageEntry(appKey.packageName,
								host.repository.getTimestamp(appKey.user))
						Uninstaller(host, Collections.singletonList(entry))
					}

					EventType.OPEN_SETTINGS -> host.eventDispatcher.postEvent(HomeEvent.LAUNCH_SETTINGS)

					// Reading detailsInfo.value here creates the purchase button if the upgrade
					// row had not already done so.
					EventType.OPEN_PRO_SCREEN -> detailsInfo.value.action(clicked)

					EventType.OPEN_SETTINGS_MENU -> {
						host.dialogs.show(DelegatingAction(SettingsDialogFactory))
						return@setOnClickListener
					}

					EventType.EDIT_ICON_OR_NAME -> {
						host.dialogs.showSheet {
							setTitleRes(R.string.app_options_edit_icon_or_name)
							setMessageRes(R.string.app_options_edit_icon_or_name_explanation)
							setCancelButton(R.string.button_okay)
							// Only the positive button opens the editor, passing the dialog's
							// manager and sheet along with itemInfo.
							setPositiveButton(R.string.app_options_edit_icon_or_name) { dialog, _ ->
								ItemHolder.open(dialog.manager, dialog.sheet, itemInfo)
							}
						}
						return@setOnClickListener
					}

					EventType.NIAGARA_BUTTON_TAP_ACTION -> host.homeScreen.handleActionKey("dralalio.launcher.key.FAB_TAP_ACTION")

					EventType.NIAGARA_BUTTON_SWIPE_UP_ACTION -> host.homeScreen.handleActionKey("dralalio.launcher.key.FAB_SWIPE_ACTION")

					EventType.NIAGARA_BUTTON_ICON_TYPE -> {
						// No stored value reads as 1, so the toggle starts off; only a stored 2
						// turns it on, and the sheet writes back 2 or 1.
						val isFab = host.prefs.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 1) == 2
						host.dialogs.showSheet {
							setTitleRes(R.string.app_option_fab_use_niagara_icon)
							setIcon(host.scrollBar, isFab) { editor, isChecked ->
								editor.putInt("dralalio.launcher.key.FAB_ICON_TYPE", if (isChecked) 2 else 1)
							}
						}

						return@setOnClickListener
					}

					else -> throw SwitchCaseException(actionItem.action)
				}
			}

			// Runs after every click that did not return early, switch clicks included, whether or
			// not the toggle was accepted.
			listener.onAlreadyShown()
		}
	}

	private fun createDivider(): DetailsItem {
		// Uses EXPANDED_DIVIDER as its action, so its place among the expanded rows follows the
		// enum order; as a plain DetailsItem it is never selectable.
		return DetailsItem(EventType.EXPANDED_DIVIDER, StyleFactory.getSettings(), DetailsViewType.DVT_DIVIDER)
	}

	/**
	 * The divider and the hidden rows are added before MORE is removed. Once MORE is gone it
	 * cannot be tapped again, so the expansion happens at most once.
	 */
	private fun expandMore() {
		items.add(createDivider())
		items.addAll(visibleItems)
		items.remove(moreItem.value)
	}

	private fun launcherItems(): ArrayList<DetailsItem> {
		val actions = ArrayList<DetailsItem>()
		actions.add(createItem(EventType.OPEN_SETTINGS))

		// Building this row reads detailsInfo, which creates the purchase button through
		// createButton.
		if (host.scrollBar.state.upgradeAvailable) {
			actions.add(ActionItem(EventType.OPEN_PRO_SCREEN, R.drawable.ic_niagara_outlined_with_spark,
				titleText = detailsInfo.value.title, summaryText = detailsInfo.value.message))
		}
		return actions
	}

	/**
	 * Maps each action to its icon and texts. Actions not listed throw, including MORE,
	 * NO_UNINSTALL, CALENDAR_LAUNCH_TIP, OPEN_PRO_SCREEN and the home-button actions, which are
	 * built directly or not at all.
	 */
	private fun createItem(action: EventType): DetailsItem {

		when (action) {
			EventType.DEFAULT_CLOCK -> return ActionItem(action, R.drawable.ic_clock_24dp,
				titleRes = R.string.app_options_default_clock)
			EventType.FAVORITES_ADD -> return ActionItem(action, R.drawable.ic_round_star_border_24dp,
				titleRes = R.string.app_options_favorite)
			EventType.FAVORITES_EDIT -> return ActionItem(action, R.drawable.ic_round_star_border_24dp,
				titleRes = R.string.app_options_edit_favorites)
			EventType.FAVORITES_ADD_FROM_BLACKLIST -> return ActionItem(action, R.drawable.ic_round_star_border_24dp,
				titleRes = R.string.app_options_favorite, summaryRes = R.string.app_options_favorite_from_blacklist_summary)
			EventType.BL_ADD, EventType.EXPANDED_BL_ADD -> return ActionItem(action, R.drawable.ic_eye_crossed_24dp,
				titleRes = R.string.app_options_app_list_blacklist_add)
			EventType.BL_REMOVE -> return ActionItem(action, R.drawable.ic_visibility_24dp,
				titleRes = R.string.app_options_blacklist_remove, summaryRes = R.string.app_options_shortcut_add)
			EventType.BL_REMOVE_FOLDER -> return ActionItem(action, R.drawable.ic_alphabet_24dp,
				titleRes = R.string.app_options_shortcut_add)
			EventType.USAGE_STATS -> return ActionItem(action, R.drawable.ic_hourglass_24dp,
				titleRes = R.string.app_options_show_usage_stats)
			EventType.UNINSTALL -> return ActionItem(action, R.drawable.ic_delete_24dp,
				titleRes = R.string.app_options_uninstall)
			EventType.SUGGESTIONS_REMOVE -> return ActionItem(action, R.drawable.ic_block_white_24dp,
				titleRes = R.string.app_options_suggestion_remove, summaryRes = R.string.app_options_suggestion_remove_summary)
			EventType.SUGGESTIONS_ADD -> return ActionItem(action, R.drawable.ic_done_24dp,
				titleRes = R.string.app_options_suggestions_add, summaryRes = R.string.app_options_suggestions_add_summary_v2)
			EventType.MEDIA_EXPANDED, EventType.MEDIA_COLLAPSED -> return ActionItem(action, R.drawable.ic_music_note_24dp,
				titleRes = R.string.app_options_music)
			EventType.WIDGET_REMOVE -> return ActionItem(action, R.drawable.ic_clear_24dp,
				titleRes = R.string.app_options_widget_remove)
			EventType.WIDGET_REPLACE -> return ActionItem(action, R.drawable.ic_widgets_24dp,
				titleRes = R.string.pref_custom_widget_replace)
			EventType.WIDGET_RESIZE -> return ActionItem(action, R.drawable.ic_crop_24dp,
				titleRes = R.string.app_options_widget_resize)
			EventType.WIDGET_FILL_SCREEN -> return ActionItem(action, R.drawable.ic_double_arrow_horizontal_24dp,
				titleRes = R.string.app_options_widget_fill_screen)
			EventType.WIDGET_REPLACE_CLOCK -> return ActionItem(action, R.drawable.ic_autorenew_24dp,
				titleRes = R.string.widget_replace_clock)
			EventType.SHORTCUT_ADD, EventType.SESAME_SHORTCUT_ADD -> return ActionItem(action, R.drawable.ic_alphabet_24dp,
				titleRes = R.string.app_options_shortcut_add)
			EventType.SHORTCUT_REMOVE -> return ActionItem(action, R.drawable.ic_delete_24dp,
				titleRes = R.string.app_options_shortcut_remove)
			EventType.FOLDER_REMOVE -> return ActionItem(action, R.drawable.ic_delete_24dp,
				titleRes = R.string.folder_delete)
			EventType.INSTALL -> return ActionItem(action, R.drawable.ic_get_app_24dp,
				titleRes = R.string.app_options_install)
			EventType.REMOVE_UNINSTALLED -> return ActionItem(action, R.drawable.ic_clear_24dp,
				titleRes = R.string.app_options_remove)
			EventType.OPEN_SETTINGS -> return ActionItem(action, R.drawable.settings_gear,
				titleRes = R.string.pref_title)
			EventType.OPEN_SETTINGS_MENU -> return ActionItem(action, R.drawable.ic_unfold_more_24dp,
				titleRes = R.string.pref_move_home_widget)
			EventType.EDIT_ICON_OR_NAME -> return ActionItem(action, R.drawable.ic_brush_24dp,
				titleRes = R.string.app_options_edit_icon_or_name)
			else -> throw SwitchCaseException(action)
		}
	}

	override fun onCreateViewHolder(group: ViewGroup, viewType: Int): DetailsViewHolder {

		// viewType is the style ordinal returned by getItemViewType, so values() maps it back to
		// the row's DetailsViewType.
		val itemType = DetailsViewType.values()[viewType]
		return when (itemType) {
			DetailsViewType.DVT_DEFAULT -> TileViewHolder(LayoutInflater.from(group.context)
				.inflate(R.layout.details_tile_default, group, false), this)
			DetailsViewType.DVT_DIVIDER -> DetailsViewHolder(LayoutInflater.from(group.context)
				.inflate(R.layout.details_tile_divider, group, false), this)
			DetailsViewType.DVT_SECONDARY_TEXT -> TileViewHolder(LayoutInflater.from(group.context)
				.inflate(R.layout.details_tile_secondary, group, false), this)
			DetailsViewType.DVT_MORE -> DetailsViewHolder(LayoutInflater.from(group.context)
				.inflate(R.layout.details_tile_expand, group, false), this)
			DetailsViewType.DVT_SWITCH -> SwitchViewHolder(LayoutInflater.from(group.context)
				.inflate(R.layout.details_tile_switch, group, false), this)
		}
	}

	override fun onViewDetachedFromWindow(holder: DetailsViewHolder) {
		super.onViewDetachedFromWindow(holder)
		// Cancels any view animation still running, so it does not carry over when the view is
		// reused.
		holder.itemView.clearAnimation()
	}

	override fun getItemCount(): Int {
		return items.size()
	}

	override fun getItemViewType(position: Int): Int {
		return items[position].style.ordinal
	}

	override fun onBindViewHolder(holder: DetailsViewHolder, position: Int) {
		items[position].bind(holder)
	}

	override fun getItemId(position: Int): Long {
		return items[position].id
	}

	/**
	 * The default feeds the rows read and change, under the names the rows give them: favourites,
	 * hidden apps, the most used, the most-used blacklist (suggestions the user took away) and the
	 * music apps.
	 */
	private val SettingsController.favorites: FeedData get() = host.actionMenu.favorites
	private val SettingsController.blacklist: FeedData get() = host.actionMenu.blacklist
	private val SettingsController.suggestions: FeedData get() = host.actionMenu.mostUsed
	private val SettingsController.restrictions: FeedData get() = host.actionMenu.mostUsedBlacklist
	private val SettingsController.pinned: FeedData get() = host.actionMenu.media

	/** A pinned shortcut is removed after its own confirmation (ShortcutInfo3.onRemove). */
	private fun ShortcutManager.removeShortcut(item: ItemInfo) = item.onRemove(host)

	/**
	 * The Pro enable/disable pair of the sheet; the button pressed stores its choice through
	 * [store] in the launcher's preferences.
	 */
	private fun SimpleSelectionItem.DialogBuilder.setIcon(model: PurchaseModel, enabled: Boolean,
		store: (SharedPreferences.Editor, Boolean) -> Unit) =
		addEnableToggle(model, enabled) { checked ->
			this@DetailsAdapter.host.prefs.edit().also { store(it, checked) }.apply()
		}
}

// The names the adapter's calls use, for the declarations that do the work.
private typealias LauncherItemInfo = ItemInfo
/**
 * Feature values such as DETAILS and FEATURE_PREVIEW are passed wherever the calls expect a
 * PurchaseOrigin.
 */
private typealias PurchaseOrigin = Feature

/** The Pro state the rows read: the purchase model and its snapshot of the entitlements. */
private val LauncherRoot.scrollBar: PurchaseModel get() = navigator
/**
 * The getter reads snapshot again on each access, so checks made at click time see the current
 * entitlements, not those from when the rows were built.
 */
private val PurchaseModel.state: PurchaseModel.Entitlements get() = snapshot

/** The music-app switch is a Pro feature. */
private val PurchaseModel.Entitlements.location: Boolean get() = isPro

/** The upgrade row is shown while Pro is not unlocked. */
private val PurchaseModel.Entitlements.upgradeAvailable: Boolean get() = !isPro

/** Without Pro, the switch opens the Pro screen (the feature preview) instead. */
private fun PurchaseModel.setState(view: View?, origin: Feature) = showFeaturePreview(view, origin)

private val LauncherRoot.shortcutRepository: ShortcutManager get() = shortcuts
private val LauncherRoot.repository: UserProfiles get() = userProfiles

/** The serial number of the item's user, which package entries carry in their timestamp field. */
private fun UserProfiles.getTimestamp(user: UserHandle?): Long = serialNumberFor(user ?: Process.myUserHandle())

/** The item's package and user. */
private val ItemInfo.appKey: NotificationKey get() = model

/** The settings screen is started from the application context, so it needs its own task. */
private fun Intent.putFragmentArgs() = withNewTaskFlags()

/**
 * "Add shortcut": an app's shortcut is pinned on the platform (the sync then adds it to the launcher's items), a Sesame
 * result through Sesame.
 */
private fun ViewUtils.showConfirmDialog(host: LauncherRoot, item: ItemInfo) =
	if (item is ShortcutInfo) host.appLoader.pinShortcut(item.model, item.shortcutId, true) else host.pinSesameResult(item)

/**
 * Pins a Sesame result to home: an action row with its action, a shortcut with its open action,
 * for the activity the shortcut names.
 */
private fun LauncherRoot.pinSesameResult(item: ItemInfo) {
	// The item must be a SesameShortcutInfo or a SesameAppInfo; any other type fails the cast.
	val shortcut = (item as? SesameShortcutInfo)?.shortcut ?: (item as SesameAppInfo).shortcut
	// A shortcut result uses its own action, while an app result uses the first action with
	// category "open". With neither, the function returns without pinning.
	val action = (item as? SesameShortcutInfo)?.action ?: shortcut.actions.firstOrNull { it.category == "open" } ?: return
	// target is null when the shortcut names no component or its name does not parse as a
	// flattened ComponentName; otherwise it is keyed to the item's user.
	val target = shortcut.componentName?.let { ComponentName.unflattenFromString(it) }?.let { ComponentKey(it, item.model.user) }
	// Pinning runs in a coroutine launched on LauncherRoot, so the click returns before the
	// shortcut is stored.
	launch { shortcuts.pinSesameShortcut(this, shortcut, target, action) }
}

/** The neutral button under its own label; it only closes the sheet. */
private fun SimpleSelectionItem.DialogBuilder.setCancelButton(labelRes: Int) = setNeutralButton(labelRes)

/**
 * Takes the item out of the lists: the home widget is removed after its confirmation, any other
 * item is hidden (added to the hidden apps).
 */
private fun ItemInfo.removeItem(root: LauncherRoot) {
	// Handles BL_ADD, EXPANDED_BL_ADD, REMOVE_UNINSTALLED and WIDGET_REMOVE: a widget goes through
	// onRemove, and every other item is added to the blacklist feed.
	if (this is WidgetItemInfo) onRemove(root) else root.actionMenu.blacklist.addItem(this)
}
