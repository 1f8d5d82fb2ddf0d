/*
 * Shows a details sheet for one launcher item: its icon, an editable title, and two lists from
 * DetailsAdapter, one built with the flag false and one with it true. The sheet's top is placed
 * from the item's screen y and the sheet's own height, and is placed again on every layout, global
 * layout and layout-change event. Title editing is set up only on first focus: a text watcher
 * compares the text with the default label, which is loaded off the main thread, and swaps the
 * info and restore buttons with animations. On dismiss, a changed title is handed to
 * RenameItemTask before the exit animation runs.
 */
package app.purchase

import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.dialog.AbstractDismissDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsDialog(host: DialogHost, holder: ItemHolder) : AbstractDismissDialog<ItemHolder>(host, holder, R.layout.details_dialog) {

    private val iconView = layoutTarget.findViewById<ImageView>(R.id.icon_image_view)
    private val headerText = layoutTarget.findViewById<EditText>(R.id.header_text_view)
    private val infoButton = layoutTarget.findViewById<View>(R.id.info_button)
    private val restoreButton = layoutTarget.findViewById<View>(R.id.restore_button)

    private val itemInfo = holder.item
    /**
     * Becomes true on first focus of the title and never resets; dismiss checks it so a title that
     * was never focused is never renamed.
     */
    private var listenersAttached = false
    /**
     * Whether the title text differed from originalLabel at the last updateRestoreState call; only
     * changes of this value start button animations.
     */
    private var dirty = false

    /**
     * Stays empty until the background load in setupHeaderEditing finishes, so until then any
     * non-empty title counts as changed.
     */
    private var originalLabel : String = ""

    init {
        val detailsRecycler = dialogRoot.findViewById<RecyclerView>(R.id.recycler_view)
        // Both lists get the same manager, sheet and holder and differ only in the final flag.
        detailsRecycler.adapter = DetailsAdapter(host.manager, this, holder, false)
        detailsRecycler.layoutManager = LinearLayoutManager(detailsRecycler.context)


        val optionsRecycler = dialogRoot.findViewById<RecyclerView>(R.id.recycler_view_2)
        optionsRecycler.adapter = DetailsAdapter(host.manager, this, holder, true)
        optionsRecycler.layoutManager = LinearLayoutManager(optionsRecycler.context)

        dialogRoot.visibility = View.VISIBLE
        layoutTarget.visibility = View.VISIBLE

        (layoutTarget as MaxLayout).setMaxHeight(host.manager.layoutMetrics.computeHeightMinusToolbar())

        val isEditable = itemInfo.isEditable

        iconView.setImageDrawable(itemInfo.iconDrawable)
        // The cached drawable is shown at once and is replaced from the host's coroutine once the
        // icon loads.
        if (!itemInfo.isIconLoaded) {
            host.launch { IconLoader(iconView, null, this@DetailsDialog, host, isEditable) }
        }
        if (isEditable) {
            iconView.setOnClickListener { editIcon() }
        }


        val isShortcut = itemInfo is AppInfoShortcut

        // INVISIBLE rather than GONE keeps the button's space in the layout for other items.
        infoButton.visibility = if (isShortcut) View.VISIBLE else View.INVISIBLE

        if (isShortcut) {
            infoButton.setOnClickListener { view -> (itemInfo as AppInfoShortcut).onBoundsChanged(host.manager, view.getScreenBounds(), null) }
        }


        // The sheet's height changes as the lists fill, so its top is computed again after every
        // layout pass.
        layoutTarget.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val y = host.manager.layoutMetrics.computeCellY(holder.screenBounds.y, layoutTarget.height)
            layoutTarget.y = y.toFloat()
        }


        headerText.setText(itemInfo.getTitleText())
        headerText.typeface = host.manager.textRenderer.fontSet.getTypeface(isMedium = true, isBold = true)
        headerText.isClickable = isEditable
        headerText.isFocusable = isEditable
        headerText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Gaining focus sets up editing; losing focus hides the keyboard, but only when the window
        // has a decor view with a token.
        headerText.onFocusChangeListener = View.OnFocusChangeListener({ _, focus ->
            if (focus) {
                setupHeaderEditing()
            } else {
                val peekDecorView = host.ui.window.peekDecorView()
                val windowToken = peekDecorView?.windowToken
                if (windowToken != null) {
                    host.inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        })
    }


    private fun updateRestoreState() {
        val new = headerText.text.toString() != originalLabel
        // Returns on every keystroke that keeps the same state, so the animations run only on a
        // change. Example: original "Mail", typing "Mails" turns dirty from false to true once,
        // and "Mailss" then returns here.
        if (dirty == new) {
            return
        }
        dirty = new

        // Swap the info button and the restore button
        if (new) {
            infoButton.isClickable = false
            restoreButton.isClickable = true
            // The info button fades out over 250 ms before the restore button fades in and rotates
            // back to 0 over 300 ms; the opposite case spins the restore button to -360 while it
            // fades.
            infoButton.animate().alpha(0f).setDuration(250L).setInterpolator(ViewUtils.getHideInterpolator()).withEndAction(Runnable {
                restoreButton.animate().setDuration(300L).alpha(1f).rotation(0f).setInterpolator(ViewUtils.getShowInterpolator())
            })
        } else {
            infoButton.isClickable = true
            restoreButton.isClickable = false
            restoreButton.animate().setDuration(250L).alpha(0f).rotation(-360f).setInterpolator(ViewUtils.getHideInterpolator()).withEndAction(Runnable {
                infoButton.animate().alpha(1f).setInterpolator(ViewUtils.getShowInterpolator())
            })
        }
    }

    private fun editIcon() {
        logEvent(host.manager.prefs, "details_edit_icon")

        host.manager.icons.showIconPackPicker(itemInfo as ItemInfo)
    }

    private fun setupHeaderEditing() {
        // Focus may come and go many times; this keeps the watcher, the callbacks and the label
        // load to a single setup.
        if (listenersAttached) {
            return
        }
        listenersAttached = true

        headerText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun afterTextChanged(editable: Editable) {
                updateRestoreState()
            }
        })

        // Clearing focus on Done makes the focus listener hide the keyboard.
        headerText.setOnEditorActionCallback(EditorInfo.IME_ACTION_DONE) { headerText.clearFocus() }
        restoreButton.setOnClickListener {
            // Setting the text fires the watcher, which marks the title clean again and swaps the
            // buttons back.
            headerText.setText(originalLabel)
            headerText.clearFocus()
        }

        // The default label serves as hint and as the value to restore
        val item = model.item
        // After the label arrives on the main thread, the check runs again because the value it
        // compares against has changed.
        launch {
            originalLabel = withContext(Dispatchers.IO) {
                RenameItemTask.getLabel(host.manager, item)
            }
            headerText.hint = originalLabel
            updateRestoreState()
        }
    }

    override fun dismiss() {
        if (listenersAttached) {
            val label = headerText.text.toString()
            if (label != itemInfo.getTitleText()) {
                // Example: an empty title or one equal to the hint (the default label) gives null;
                // "Work mail" is passed as it is. This runs only when the text differs from the
                // current title.
                val newLabel = if (label.isEmpty() || label == headerText.hint) null else label
                RenameItemTask(host.manager, itemInfo as ItemInfo, newLabel)
                logEvent(host.manager.prefs, "details_rename")
            }
        }

        elasticLayout?.let {
            ViewUtils.notifyDismissed(it)
        }

        // The base dismiss waits until the exit animation ends.
        dismissAnimator.withEndAction {
            super.dismiss()
        }
    }

    override fun onAlreadyShown() {}

    /**
     * Loads the item's icon off the main thread and shows it in [view] ([placeholder] while the
     * item has none); run in the sheet's host while the sheet is open.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private suspend fun IconLoader(view: ImageView, placeholder: Drawable?, dialog: DetailsDialog, host: DialogHost, editable: Boolean) {
        // With the null placeholder passed from init, a failed load leaves the view with no
        // drawable.
        view.setImageDrawable(itemInfo.loadIconAsync() ?: placeholder)
    }

    /** The analytics event of this sheet; the root's EventLogger reads the opt-out from [prefs] itself. */
    @Suppress("UNUSED_PARAMETER")
    private fun logEvent(prefs: SharedPreferences, eventName: String) {
        host.manager.eventLogger.logEvent(eventName)
    }

    override fun onGlobalLayout() {
        super.onGlobalLayout()

        // Uses the same centring as the layout listener, now from the model's bounds.
        val y = host.manager.layoutMetrics.computeCellY(model.screenBounds.y, layoutTarget.height)
        layoutTarget.y = y.toFloat()

        elasticLayout?.let {
            // The starting state for the show animation: 80% scale, fully transparent, pivot at
            // the horizontal centre and at the item's y.
            it.scaleX = 0.8f
            it.scaleY = 0.8f
            it.alpha = 0f
            it.pivotX = it.width / 2f
            it.pivotY = model.screenBounds.y.toFloat()

            ViewUtils.requestInsetsWhenAttached(it)
        }
    }


    override fun onLayoutChanged(event: LayoutChangeEvent) {
        super.onLayoutChanged(event)
        (layoutTarget as MaxLayout).setMaxHeight(host.manager.layoutMetrics.computeHeightMinusToolbar())
        // The max height changes before the top is computed, and the layout request makes the new
        // limit take effect.
        layoutTarget.y = host.manager.layoutMetrics.computeCellY(model.screenBounds.y, layoutTarget.height).toFloat()
        layoutTarget.requestLayout()
    }
}

/** The root the sheet's host belongs to. */
private val DialogHost.manager: LauncherRoot
    get() = component

/** Apps and shortcuts can be renamed and get another icon (RenameItemTask takes those two). */
private val ItemInfo.isEditable: Boolean
    get() = this is AppInfoShortcut || this is ShortcutInfo3

/**
 * A property wrapper over getIconDrawable, used for the first image shown.
 */
private val ItemInfo.iconDrawable: Drawable?
    get() = getIconDrawable()

/**
 * Tells init whether the icon loader must still be started.
 */
private val ItemInfo.isIconLoaded: Boolean
    get() = isIconLoaded()

/** The top of the sheet of [height], centred on the item's [y] within the visible area. */
private fun LauncherLayoutMetrics.computeCellY(y: Int, height: Int): Int = computeCenteredTop(y, height)

/** The height below the toolbar, the most the sheet may take. */
private fun LauncherLayoutMetrics.computeHeightMinusToolbar(): Int = getContentHeight() - getToolbarHeight()

/**
 * Lets the sheet set a height limit through a call shaped like the other metric helpers.
 */
private fun MaxLayout.setMaxHeight(height: Int) {
    maxHeight = height
}
