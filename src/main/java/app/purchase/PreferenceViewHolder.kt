package app.purchase

import android.animation.StateListAnimator
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter

/**
 * The settings list adapter: shows one preference screen through the library's PreferencesAdapter
 * and hands the opening of a child screen to [OnChildSelectedListener] (each settings page shows
 * one screen), or, without such a listener, lets the library open it in place and tells
 * [Listener].
 */
class PreferenceViewHolder : RecyclerView.Adapter<PreferencesAdapter.ViewHolder>() {

    interface OnChildSelectedListener {
        /**
         * Returns whether the library may open [child] in this list itself.
         */
        fun onChildSelected(child: PreferenceScreen): Boolean
    }

    interface Listener {
        fun onSettingChanged(screen: PreferenceScreen, changed: Boolean)
    }

    /**
     * The title of the screen shown: a string resource, or -1 and a text.
     */
    inner class Header {
        val titleRes: Int get() = delegate.currentScreen.titleRes
        val titleText: CharSequence get() = delegate.currentScreen.title
    }

    private lateinit var delegate: PreferencesAdapter
    private var childSelectedListener: OnChildSelectedListener? = null
    private var listener: Listener? = null
    private var itemSelectAnimator: StateListAnimator? = null

    val header = Header()

    private val forward = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = notifyDataSetChanged()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
            notifyItemRangeChanged(positionStart, itemCount)
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) =
            notifyItemRangeChanged(positionStart, itemCount, payload)
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
            notifyItemRangeInserted(positionStart, itemCount)
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
            notifyItemRangeRemoved(positionStart, itemCount)
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) =
            notifyDataSetChanged()
    }

    /**
     * Shows [screen] as this list's root.
     */
    fun setChild(screen: PreferenceScreen) {
        if (::delegate.isInitialized) {
            delegate.unregisterAdapterDataObserver(forward)
        }
        delegate = PreferencesAdapter(screen)
        delegate.stateListAnimator = itemSelectAnimator
        delegate.beforeScreenChangeListener = object : PreferencesAdapter.BeforeScreenChangeListener {
            override fun beforeScreenChange(screen: PreferenceScreen): Boolean =
                childSelectedListener?.onChildSelected(screen) ?: true
        }
        delegate.onScreenChangeListener = object : PreferencesAdapter.OnScreenChangeListener {
            override fun onScreenChanged(screen: PreferenceScreen, subScreen: Boolean) {
                listener?.onSettingChanged(screen, subScreen)
            }
        }
        delegate.registerAdapterDataObserver(forward)
        notifyDataSetChanged()
    }

    fun setItemSelectAnimator(animator: StateListAnimator?) {
        itemSelectAnimator = animator
        if (::delegate.isInitialized) delegate.stateListAnimator = animator
    }

    fun setOnChildSelectedListener(listener: OnChildSelectedListener?) {
        childSelectedListener = listener
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Shows this list in [recyclerView] again, at the scroll position it had.
     */
    fun attachTo(recyclerView: RecyclerView) {
        recyclerView.adapter = this
        delegate.restoreAndObserveScrollPosition(recyclerView)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        delegate.onAttachedToRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreferencesAdapter.ViewHolder =
        delegate.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: PreferencesAdapter.ViewHolder, position: Int) =
        delegate.onBindViewHolder(holder, position)

    override fun getItemCount(): Int = if (::delegate.isInitialized) delegate.itemCount else 0

    override fun getItemViewType(position: Int): Int = delegate.getItemViewType(position)

    override fun getItemId(position: Int): Long = delegate.getItemId(position)
}
