/*
 * Drives the launcher's search toolbar from an observed search state. Typed text goes to the
 * current search screen. Submitted text is offered first to slash commands and then to the home
 * screen. State changes switch the field's enabled state, focus and soft keyboard. Whether the bar
 * shows depends on two flags, isSearchActive and isPastTarget, and each change to either runs
 * animateBar to slide the bar in or out. While the state carries a target position, the controller
 * listens to the list's scrolling and recomputes isPastTarget on every scroll event.
 */
package dralalio.launcher.ui

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.SearchCustomIconsScreen
import dralalio.launcher.settings.SecretCommandHelper
import dralalio.launcher.util.AnimationEndListener
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtil
import dralalio.launcher.util.ViewUtils
import app.purchase.ActionType
import common.ImeActionHelper
import app.purchase.SearchScreen
import app.purchase.SearchState
import app.purchase.WallpaperPalette

/**
 * Must be constructed once activity.rootView contains the toolbar views, because the fields below
 * look them up during construction.
 */
class SearchBarController(
    private val activity: HomeActivity,
    private val appCore: LauncherRoot,
    private val recyclerView: RecyclerView
) : RecyclerView.OnScrollListener() {

    val toolbarBox: View = activity.rootView.findViewById(R.id.toolbar_box)
    private val searchEditText: AppCompatEditText = activity.rootView.findViewById(R.id.toolbar_text)
    private val settingsLazy = LauncherUtil.lazyNone { SecretCommandHelper(activity, appCore) }

    /**
     * True while a non-null search state is present; together with isPastTarget it decides
     * shouldShowBar.
     */
    private var isSearchActive = false
    private var targetPosition: Int? = null
    private var isPastTarget = false

    init {
        searchEditText.setTypeface(
            appCore.appearance.fontSet.getTypeface(true, false)
        )

        // Every emitted state, including null, is handled by onSearchStateChanged.
        appCore.settings.searchState.observe(
            activity, object : Observer<SearchState> {
                override fun onChanged(state: SearchState?) {
                    onSearchStateChanged(state)
                }
            }
        )

        searchEditText.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    val s = searchEditText.text
                    // Losing focus with null or empty text closes search; any typed text keeps it
                    // open.
                    if (s?.isEmpty() != false) activity.closeSearch()
                }
            }
        })

        ImeActionHelper.setOnImeAction(searchEditText, 3) { submitSearch() }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(editable: Editable) {
                val s = editable.toString()
                if (activity.isDestroyed) return
                // A search screen takes the text as its query, a custom icon search restarts with
                // it, and every other screen type ignores it.
                val screen = appCore.homeScreen.key
                when (screen.screenType) {
                    ActionType.SEARCH -> (screen as SearchScreen).setQuery(s)
                    ActionType.CUSTOM_ICON_SEARCH -> (screen as SearchCustomIconsScreen).startSearch(s)
                    else -> { }
                }
            }
        })
    }

    private fun submitSearch() {
        val s = searchEditText.text?.toString() ?: ""
        // Submission does nothing unless the home screen's parent is the search type.
        if (appCore.homeScreen.parent != ActionType.SEARCH) return
        // Input starting with '/' is first offered to the settings command handler
        if (!TextUtils.isEmpty(s) && s[0] == '/') {
            // For example, "/abc" runs "abc"; if runCommand returns false, the full "/abc" is
            // submitted like any other query.
            if (settingsLazy.value.runCommand(s.substring(1))) return
        }
        appCore.homeScreen.onSearchSubmitted(searchEditText)
    }

    private fun onSearchStateChanged(state: SearchState?) {
        if (state != null) {
            // Editable states overwrite the text only when it differs, since setText fires
            // afterTextChanged, which would resend the same query and move the cursor.
            if (state.isEditable) {
                if (searchEditText.text?.toString() != state.text
                ) searchEditText.setText(state.text)
            } else searchEditText.setText(state.text)
        }

        // A null state keeps the current text but disables the field and clears the target.
        val show = state != null && state.isEditable
        searchEditText.isEnabled = show

        val active = state != null
        // The flag is updated before animateBar runs so that shouldShowBar reads the new value.
        if (isSearchActive != active) {
            isSearchActive = active
            animateBar()
        }
        // Focus and the soft keyboard are requested only for an editable state whose field is not
        // already focused.
        if (show && !searchEditText.hasFocus()) {
            searchEditText.requestFocus()
            activity.inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
        }

        // A null state, or one with no target, sets this to null.
        targetPosition = state?.targetPosition
        targetPosition?.let {
            // Removed first so repeated states with a target keep a single registration.
            recyclerView.removeOnScrollListener(this)
            recyclerView.addOnScrollListener(this)
            // Recomputed right away, because no scroll event may arrive before the next state.
            updateScrollState()
        } ?: run {
            // Only this listener goes; the list's other scroll listeners stay registered.
            recyclerView.removeOnScrollListener(this)
            // With no target, this resets isPastTarget to false, which can slide the bar back in.
            updateScrollState()
        }
    }

    /**
     * Runs only when isSearchActive or isPastTarget has changed; the activity is notified first,
     * then the bar animates toward shouldShowBar.
     */
    private fun animateBar() {
        activity.onToolbarVisibilityChanged()
        if (shouldShowBar()) {
            // The bar slides from a position one bar-height above down into place over 300 ms; it
            // is made visible at once so the slide can be seen.
            val anim = TranslateAnimation(0f, 0f, -toolbarBox.bottom.toFloat(), 0f)
            anim.duration = 300
            anim.interpolator = ViewUtils.instance.enterInterpolator()
            toolbarBox.startAnimation(anim)
            toolbarBox.visibility = View.VISIBLE
            searchEditText.visibility = View.VISIBLE
        } else if (toolbarBox.visibility == View.VISIBLE) {
            val anim = TranslateAnimation(0f, 0f, 0f, -toolbarBox.bottom.toFloat())
            anim.duration = 250
            anim.interpolator = ViewUtils.instance.exitInterpolator()
            // INVISIBLE is set only when the slide ends, so the bar stays drawn while moving out
            // and keeps its layout space afterwards.
            anim.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation?) {
                    if (!activity.isDestroyed) {
                        toolbarBox.visibility = View.INVISIBLE
                    }
                }
            })
            toolbarBox.startAnimation(anim)
        }
    }

    // The bar hides while the list position reported by the layout manager is before the target position
    private fun updateScrollState() {
        val tp = targetPosition
        // This requires a LinearLayoutManager, otherwise the cast throws; with no target the flag
        // is false and the layout manager is not read. For example, target 5 with first visible
        // item 2 gives true and hides the bar; once item 5 or later is first visible, it gives
        // false.
        val past = tp != null && (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() < tp
        if (past != isPastTarget) {
            isPastTarget = past
            animateBar()
        }
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        updateScrollState()
    }

    fun shouldShowBar() = isSearchActive && !isPastTarget

    /**
     * Assigning layoutParams back is what applies the new height.
     */
    fun updateBarHeight() {
        val dimensions = appCore.dimensions
        val lp = toolbarBox.layoutParams as ConstraintLayout.LayoutParams
        lp.height = dimensions.getToolbarHeight()
        toolbarBox.layoutParams = lp
    }

    fun applyTheme(palette: WallpaperPalette) {
        ViewUtil.setBackgroundTint(palette.primaryColor, searchEditText)
        searchEditText.setTextColor(palette.titleTextColor)
        searchEditText.setHintTextColor(palette.bodyTextColor)
    }
}
