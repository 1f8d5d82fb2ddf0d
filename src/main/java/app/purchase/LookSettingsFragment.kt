package app.purchase

import android.content.ComponentName
import android.content.Context
import android.transition.TransitionManager
import android.os.Process
import android.util.TypedValue
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.core.LauncherRoot
import app.LauncherModel
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.settings.SettingsViewModelOwner
import com.rishabhharit.roundedimageview.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LookSettingsFragment(
	viewModelOwner: SettingsViewModelOwner,
	entry: SettingsScreen.ChildEntry) :
	SettingsScreen(viewModelOwner, entry, R.layout.settings_screen_look), PackageChangeListener {

	private val previewContainer: FrameLayout = rootView.findViewById(R.id.hsi_preview_container)
	private val previewBackground: RoundedImageView = rootView.findViewById(R.id.hsi_preview_background)
	private val previewLayout: ViewGroup = previewContainer.findViewById(R.id.hsi_preview)

	private val model: LookSettingsScreenModel = entry.view as LookSettingsScreenModel

	private var previewItem: AppInfoShortcut? = null
	private var previewIcon: AppShortcut? = null

	/**
	 * Icon pack and shape keys need the icon reloaded before redrawing; any other key only
	 * redraws.
	 */
	private val prefListener = Observer<String> {
		when (it) {
			"dralalio.launcher.key.ICON_PACK_PACKAGE",
			"dralalio.launcher.key.ICON_SHAPE" -> updatePreviewIcon()

			"dralalio.launcher.key.FONT_TYPE" -> {
				viewModelOwner.viewModel.updateFontType(entry)
			}

			else -> refreshPreview()
		}
	}

	/**
	 * Both registrations here are undone in animateOut; observeForever is not tied to any
	 * lifecycle, so without that removal the listener keeps firing after this screen is gone.
	 */
	init {
		screen.packageObserver.register(this)
		model.changedKeys.observeForever(prefListener)

		// The preview fields stay null until this lookup finishes, so updates before then return
		// early and the refreshPreview after it draws the first preview.
		viewModelOwner.activity.lifecycleScope.launch {
			withContext(Dispatchers.IO) {
				previewIcon = screen.database.launcherDao().findOne(
					PreviewTarget.component.packageName,
					PreviewTarget.component.className,
					screen.userProfiles.getCurrentUserId()
				)
				previewItem = previewIcon?.itemId
					?.let(screen.packageObserver::getPageLocked)
			}
			// Runs after withContext returns, back on the lifecycleScope dispatcher (main by
			// default), so view work stays off the IO thread.
			refreshPreview()
		}
	}

	private fun updatePreviewIcon() {
		val item = previewItem ?: return
		val icon = previewIcon ?: return
		settings.activity.lifecycleScope
			.launch {
				val drawable = withContext(Dispatchers.IO) {
					// If the activity no longer resolves, the item's icon is set to null rather
					// than left stale.
					val info = screen.launcherApps.resolveActivity(item.appInfo)
					if (info != null) {
						val user = Process.myUserHandle()
						val iconPack = screen.iconManager.iconProvider
						val iconLoader = screen.iconManager.iconLoader
						val shapeMessage = "CURRENT_ICON_SHAPE_PATH_STRING: " +
							AdaptiveIconManager.currentShapePath.get()
						// Decoding is attempted even when no icon could be loaded
						AdaptiveIconManager.decodeBitmap(
							iconLoader.getIcon(info, icon, iconPack, null, false)?.bytes)
					} else {
						null
					}
				}
				item.setIcon(drawable)
				refreshPreview()
			}
	}

	private fun refreshPreview() {
		val item = previewItem ?: return

		val themeWrapper = ContextThemeWrapper(settings.activity, screen.themeSettings.themeResId)
		previewBackground.setImageDrawable(
			settings.activity.getDrawable(
				themeWrapper.resolveAttr(R.attr.previewBackgroundDrawable)
			))

		val icon = TextDrawableItem(screen, object : TextDrawableItem.Listener {}, previewLayout)
		// Changes to the item's view after this call are animated instead of applied at once.
		TransitionManager.beginDelayedTransition(icon.view as ViewGroup)
		AlignedItem(screen, 0, Alignment.NONE, 0, item).apply {
			isExpanded = screen.prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
			updateVisibility(icon)
		}

		icon.textView.apply {
			setTextColor(themeWrapper.resolveColor(R.attr.onWallpaperColor))
			setShadowLayer(
				themeWrapper.resolveFloat(android.R.attr.shadowRadius),
				themeWrapper.resolveFloat(android.R.attr.shadowDx),
				themeWrapper.resolveFloat(android.R.attr.shadowDy),
				themeWrapper.resolveColor(R.attr.shadowColorOnWallpaper)
			)
		}
	}

	override fun onItemsChanged(added: List<AppInfo>, removed: List<AppInfo>, changed: List<AppInfo>) =
		onPackagesChanged(added, removed, changed)

	fun onPackagesChanged(
		added: List<AppInfo>,
		removed: List<AppInfo>,
		updated: List<AppInfo>
	) {
		refreshPreview()
	}

	override fun animateOut() {
		model.changedKeys.removeObserver(prefListener)
		screen.packageObserver.unregister(this)
		super.animateOut()
	}
}

/** The look screen is the model its fragment listens to. */
typealias LookSettingsScreenModel = LookSettingsScreen

/** The app whose icon the look screen previews: the launcher itself. */
object PreviewTarget {
	val component = ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity")
}

/** The settings activity hosting the screen. */
private val SettingsViewModelOwner.activity: BaseActivity
	get() = ui

/** The resource id a theme attribute points at (0 if none). */
private fun Context.resolveAttr(attr: Int): Int {
	val value = TypedValue()
	return if (theme.resolveAttribute(attr, value, true)) value.resourceId else 0
}

private fun Context.resolveColor(attr: Int): Int = ThemeUtils.resolveColor(this, attr)

/** A float theme attribute (e.g. a shadow radius); 0 if the theme has none. */
private fun Context.resolveFloat(attr: Int): Float {
	val value = TypedValue()
	return if (theme.resolveAttribute(attr, value, true)) value.float else 0f
}

/** The launcher's item model, which tells the preview of changed apps. */
private val LauncherRoot.packageObserver: LauncherModel
	get() = launcherModel

private fun LauncherModel.register(listener: PackageChangeListener) = addListener(listener)

private fun LauncherModel.unregister(listener: PackageChangeListener) = removeListener(listener)

/** The theme settings of the root: its theming manager. */
private val LauncherRoot.themeSettings: ThemingManager
	get() = themeProvider

/** The preview shows the home screen's theme. */
private val ThemingManager.themeResId: Int
	get() = homeTheme

/** The root's LauncherApps callbacks and queries. */
private val LauncherRoot.launcherApps: LayoutHost
	get() = appLoader

private fun LayoutHost.resolveActivity(target: AppTarget) = findActivity(target)

/** The App row's id, which is the app's page in the item model. */
private val AppShortcut.itemId: Int
	get() = id

/** Whether the item shows expanded (the preview's label is hidden then): the item's expanded state bit. */
private var StatefulItem.isExpanded: Boolean
	get() = (getState() and (1 shl 1)) != 0
	set(value) = setExpanded(value)
