package app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.HomeActivity

/**
 * Carries home events that change the activity itself, such as its title.
 */
class LifecycleHelper(private val launcher: LauncherRoot, private val activity: HomeActivity) {

    /** The activity's title, read by accessibility services and the recents screen. */
    fun setTitle(title: CharSequence) {
        activity.title = title
    }

    /**
     * The long-press popup (actions_dialog), laid over the home screen on first use and hidden
     * until a popup is shown.
     */
    val rootView: View by lazy {
        LayoutInflater.from(activity).inflate(R.layout.actions_dialog, activity.rootView, false).also {
            it.visibility = View.INVISIBLE
            activity.rootView.addView(it)
        }
    }

    /** The popup's card: header, list and reply box. */
    val contentContainer: ViewGroup get() = rootView.findViewById(R.id.content_container)

    /** The frame placed at the anchor's height, sized to the popup's height. */
    val replyContainer: ViewGroup get() = rootView.findViewById(R.id.reply_container)

    /** The list of the item's shortcuts and notifications. */
    val recyclerView: RecyclerView get() = rootView.findViewById(R.id.recycler_view)

    /** Shown selected while the list can still scroll up. */
    val scrollIndicator: View get() = rootView.findViewById(R.id.scroll_indicator)

    val replyEditText: EditText get() = rootView.findViewById(R.id.reply_edit_text)
}
