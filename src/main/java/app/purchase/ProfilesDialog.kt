/*
 * Shows a dialog that lists contextual profiles, each with its title and creation time, and can
 * also hold an add tile. Constructing DialogArgs registers it with the dialog manager, and its
 * bind method builds the dialog, which inflates its layout and hands the profile list to a sorted
 * adapter. The adapter picks a view holder from each item's view type, which is a layout resource
 * id. Taps come back to the dialog: a profile tap loads that profile's apps on the IO dispatcher
 * and posts a plug-in event, and an add tap creates a profile and opens its editor on home.
 */
package app.purchase

import android.content.ComponentName
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.dialog.LayoutDialogController
import dralalio.launcher.dialog.SelectionItem
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.SingleLiveEvent
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfilesDialog(cb: DialogHost, e: DialogArgs): LayoutDialogController<ProfilesDialog.DialogArgs>(cb, e) {
    override val layoutResId: Int = R.layout.profile_dialog
    private val adapter: ProfilesAdapter = ProfilesAdapter(this, e.profiles)
    /**
     * Inflation runs during property initialisation, so it must stay above dialogContainer and
     * recyclerView, which look up views inside it.
     */
    private val root: ViewGroup = inflateContent()
    /**
     * Falls back to root when there is no R.id.dialog child; the cast in init then needs whichever
     * view is chosen to be a MaxLayout, or it throws ClassCastException.
     */
    private val dialogContainer: ViewGroup = root.findViewById(R.id.dialog) ?: root
    private val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)

    init {
        with(dialogContainer as MaxLayout) {
            maxHeight = manager.layoutMetrics.getClampedContentHeight()
        }

        recyclerView.adapter = adapter
    }

    // Fades the content out and detaches it once the animation ends.
    override fun onRemove() {
        super.onRemove()

        // Removal is deferred: root stays attached during the 250 ms fade and is taken out of
        // container only in the end action.
        root.animate()
                .alpha(0f)
                .setDuration(250)
                .setInterpolator(ViewUtils.skipFastSlowInterpolator())
                .withEndAction { container.removeView(root) }
    }

    class DialogArgs(
            private val core: LauncherRoot,
            val visible: Boolean,
            val profiles: List<Profile>
    ): SelectionItem() {
        private var enabled = false
        override val selectable: Boolean get() = enabled

        /**
         * Because registration happens here, constructing the args is enough to have the dialog
         * manager show it.
         */
        init {
            core.dialogs.register(this)
        }

        /**
         * When the item is recycled, home's floating action button is shown again.
         */
        override fun onRecycled() { core.homeScreen.showFab() }

        override fun bind(host: DialogHost): ProfilesDialog {
            return ProfilesDialog(host, this)
        }
    }

    /**
     * An empty override, so a repeat request to show this dialog does nothing.
     */
    override fun onAlreadyShown() { }

    open class Profile(
            val title: String,
            val entity: ContextualProfile
    ): SortedListAdapter.SortableItem<Profile> {
        private val layout = R.layout.profile_tile_default
        /**
         * The view type is a layout id, which ProfilesAdapter.createViewHolder matches to choose a
         * holder.
         */
        override fun getItemViewType(): Int = layout

        /**
         * Only id and uuid are compared, so two profiles that differ only in title count as having
         * the same contents.
         */
        override fun areContentsTheSame(other: Profile): Boolean {
            return entity.id == other.entity.id
                    && entity.uuid == other.entity.uuid
        }

        override fun areItemsTheSame(other: Profile): Boolean {
            return title == other.title
                    && entity == other.entity
        }

        /**
         * Negated to reverse ContextualProfile's natural order: if a sorts before b, then
         * Profile(a) sorts after Profile(b).
         */
        override fun compareTo(other: Profile): Int
                = -entity.compareTo(other.entity)
    }

    class ProfilesAdapter(
            private val dialog: ProfilesDialog,
            profiles: List<Profile>
    ): SortedListAdapter<Profile, SortedListAdapter.ItemViewHolder<Profile>>(Profile::class.java, profiles) {
        override fun createViewHolder(view: View, type: Int): SortedListAdapter.ItemViewHolder<Profile> {
            // Any layout other than the add tile and the default tile throws SwitchCaseException.
            return when(type) {
                R.layout.profile_tile_add -> AddViewHolder(dialog, view)
                R.layout.profile_tile_default -> ProfileViewHolder(dialog, view)
                else -> throw SwitchCaseException("Invalid layout for profiles dialog")
            }
        }
    }

    // Placeholder entry shown as the "add profile" tile.
    object AddProfileItem: Profile("add", ContextualProfile(-1, "", 0, -1, -1)) {
        /**
         * Overriding the view type makes the adapter build an AddViewHolder for this object.
         */
        private val layout = R.layout.profile_tile_add
        override fun getItemViewType(): Int = layout
    }

    class AddViewHolder(
            private val dialog: ProfilesDialog,
            root: View
    ): SortedListAdapter.ItemViewHolder<Profile>(root) {
        /**
         * The bound item is ignored; every add tile sends its click to onClickAdd.
         */
        override fun bindItem(item: Profile) {
            itemView.setOnClickListener { dialog.onClickAdd() }
        }
    }

    fun onClickAdd() {
        // The dialog is dismissed before the background work starts, so the editor opens without
        // the dialog on screen.
        dismissModel()

        manager.launch {
            // Profile creation and the feed load run together on IO, and the resulting pair is
            // unpacked back in the manager's coroutine before the editor is pushed.
            val (profile, components) = withContext(Dispatchers.IO) {
                val profile = manager.tasks.createRandomProfile()
                return@withContext profile to manager.componentStore.load(profile.id)
            }

            manager.homeScreen.saveProfile(ProfileEditor(
                    launcher = manager,
                    profile = profile,
                    components = components
            ))
        }
    }

    class ProfileViewHolder(
            private val dialog: ProfilesDialog,
            view: View
    ): SortedListAdapter.ItemViewHolder<Profile>(view) {
        private val headerView = view.findViewById<TextView>(R.id.header_text_view)
        private val contentView = view.findViewById<TextView>(R.id.content_text_view)
        private val deleteView = view.findViewById<ImageView>(R.id.delete_image_view)

        override fun bindItem(p: Profile) {
            // Listeners are set again on every bind, so a recycled holder acts on the profile it
            // currently shows.
            itemView.setOnClickListener {
                dialog.onClick(p)
            }

            headerView.text = p.title

            // createdAt is read as epoch milliseconds, and the flags ask for a numeric date with
            // year plus the time.
            val timestamp = DateUtils.formatDateTime(
                    itemView.context,
                    p.entity.createdAt,
                    DateUtils.FORMAT_SHOW_TIME or
                            DateUtils.FORMAT_SHOW_YEAR or
                            DateUtils.FORMAT_SHOW_DATE or
                            DateUtils.FORMAT_NUMERIC_DATE
            )

            contentView.text = itemView.resources.getString(
                    R.string.profile_dialog_created_at,
                    timestamp
            )

            deleteView.setOnClickListener {
                dialog.onClickDelete(p)
            }
        }
    }

    fun onClick(profile: Profile) {
        dismissModel()

        manager.launch {
            val componentNames = withContext(Dispatchers.IO) {
                // The profile's feed is loaded on IO and reduced to the flattened component names
                // of its app shortcuts.
                return@withContext manager.componentStore.load(profile.entity.id).componentNames.toStringArrayList()
            }

            val payload = Bundle().apply {
                putString("uuid", profile.entity.uuid)
                // The enable flag comes from the args' visible value, so the same tap either turns
                // the profile's apps on or off.
                putBoolean("enable", model.visible)
                putStringArrayList("components", componentNames)
            }

            // The event carries the profile title and the bundle through home's single live event
            // to its observers.
            manager.homeScreen.runner.post(ContextualProfileEvent(profile.title, payload))
        }
    }

    fun onClickDelete(profile: Profile) {
        // This runs on IO without dismissing the dialog, unlike the other two click handlers.
        manager.launch(Dispatchers.IO) {
            manager.tasks.saveProfile(profile.entity)
        }
    }
}

// The launcher's parts under the names the dialog uses.

/** The manager shows the model from then on. */
private fun DialogManager.register(model: SelectionItem) = show(model)

/** The profiles' apps: the profiles manager keeps them as each profile's feed. */
private val LauncherRoot.componentStore: ContextualProfilesManager
    get() = tasks

/** The feed of the profile [profileId]; reads the database. */
private fun ContextualProfilesManager.load(profileId: Int): FeedData = createFeed(profileId)

/** The components of the feed's apps. */
private val FeedData.componentNames: List<ComponentName>
    get() = items.filterIsInstance<AppInfoShortcut>().map { it.appInfo.component }

/** The flattened names, as the plug-in bundle's "components" list holds them. */
private fun List<ComponentName>.toStringArrayList(): ArrayList<String> = mapTo(ArrayList()) { it.flattenToString() }

/** Home shows the editor of the profile's apps. */
private fun HomeScreenController.saveProfile(editor: ProfileEditor) = pushScreen(editor)

/** The plug-in results that home hands to its activity. */
private val HomeScreenController.runner: SingleLiveEvent<PluginActivity>
    get() = observers

/**
 * Posting forwards the event to the single live event's emit.
 */
private fun SingleLiveEvent<PluginActivity>.post(event: PluginActivity) = emit(event)
