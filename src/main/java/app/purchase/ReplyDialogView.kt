/*
 * Shows a notification popup over the home screen: a swipeable list of the item's notifications,
 * an optional edit button, a clear-all button and an inline reply box. The constructor wires
 * views, listeners and observers. The model's pendingNotification and actionsExpanded values then
 * drive the reply box and the clear-all button. Layout changes on the content container place the
 * popup and run a one-time reveal animation from the model's anchor. onRemove fades the popup out
 * and unregisters everything the constructor registered, so the two must be kept in step.
 */
package app.purchase

import android.animation.Animator
import android.content.Context
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogDismissView
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.notification.NotificationHelper
import dralalio.launcher.notification.ActiveMediaTracker
import dralalio.launcher.notification.ReplyAction
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationEndListener
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewUtil
import dralalio.launcher.util.ViewUtils
import androidx.lifecycle.Observer
import common.FloatRounder
import iteminfo.AppInfo

class ReplyDialogView(dialogHost: DialogHost, dialogModel: ActionsDialogModel) : DialogController<ActionsDialogModel>(dialogHost, dialogModel), ElasticDragDismissFrameLayout.DragListener, View.OnLayoutChangeListener, TextWatcher, NotificationHelper.ListenerCallback {

    private val activity: HomeActivity
    private val rootView: View
    private val contentContainer: ViewGroup
    private val replyContainer: ViewGroup
    private val elasticDragLayout: ElasticDragDismissFrameLayout
    private val headerText: TextView
    private val recyclerView: RecyclerView
    private val scrollIndicator: View
    /**
     * Edit button; it is shown only for some sources (see the check in the constructor).
     */
    private val editView : View
    private val clearAllView: View
    private val replyBox: View
    private val replyGroup: View
    private val sendButton: AppCompatImageView
    private val replyEditText: EditText
    private val dismissView: DialogDismissView
    private val itemTouchHelper: ItemTouchHelper
    /**
     * The same object as manager.actionsManager; it holds the unsent reply draft between shows of
     * the reply box.
     */
    private val draftStore : ActionsManager

    /**
     * Set on the first onLayoutChange, so the reveal animation is built and started only once.
     */
    private var animationStarted = false
    /**
     * True between the start and end of the reveal animation; later layout passes then jump the
     * container instead of animating it.
     */
    private var animating = false

    /**
     * Both observers are kept in fields so onRemove can pass the same instances to removeObserver.
     */
    private val visibilityListener = Observer<Boolean?> { setClearAllVisible(it!!) }
    private val notificationListener = Observer<ReplyAction?> { updateReply(it) }

    init {
        activity = dialogHost as HomeActivity
        rootView = activity.lifecycleHelper.rootView
        contentContainer = activity.lifecycleHelper.contentContainer
        replyContainer = activity.lifecycleHelper.replyContainer
        elasticDragLayout = rootView.findViewById(R.id.elastic_drag_layout)
        headerText = rootView.findViewById(R.id.header_text_view)
        recyclerView = activity.lifecycleHelper.recyclerView
        scrollIndicator = activity.lifecycleHelper.scrollIndicator
        editView = rootView.findViewById(R.id.edit_view)
        clearAllView = rootView.findViewById(R.id.clear_all_view)
        replyBox = rootView.findViewById(R.id.reply_box)
        replyGroup = rootView.findViewById(R.id.reply_group)
        sendButton = rootView.findViewById(R.id.reply_button_send)
        replyEditText = activity.lifecycleHelper.replyEditText
        dismissView = rootView.findViewById(R.id.dismiss_view)
        draftStore = manager.actionsManager
        itemTouchHelper =
            ItemTouchHelper(NotificationsSwipeCallback(0, 0, dialogModel.contentModel))

        // Sizes the reply container once before its first layout; later size changes arrive
        // through the same callback.
        onLayoutChanged(manager.layoutMetrics)
        elasticDragLayout.addDragListener(this)

        // Registered after every view field is assigned, because the observer may run as soon as
        // it is added and updateReply touches those views.
        dialogModel.pendingNotification.observeForever(notificationListener)

        dialogModel.source.apply {
            // The edit action is only offered for these sources, and not while the feature flag is on
            if ((itemCount == 0 || itemCount == 2) && !FeatureFlags.isReplyEnabled()) {
                editView.setVisibility(View.VISIBLE)
                // Inside apply, this is dialogModel.source, so the listener gets the popup's item.
                editView.setOnClickListener(SwipeActionsClickListener(
                    this@ReplyDialogView,
                    this,
                    dialogModel
                ))
            } else {
                editView.setVisibility(View.GONE)
            }
        }

        rootView.setVisibility(View.VISIBLE)
        headerText.setText(dialogModel.source.titleText)
        recyclerView.requestLayout()
        // Stays invisible until the reveal animation starts (or a later layout pass), so the popup
        // is not seen at its final place before it animates in.
        contentContainer.setVisibility(View.INVISIBLE)
        // The layout listener drives the placement and reveal in onLayoutChange.
        contentContainer.addOnLayoutChangeListener(this)
        recyclerView.setAdapter(dialogModel.contentModel)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        clearAllView.setOnClickListener(ActionClickListener(dialogModel))
        // Returning true consumes the IME send action. Any other action returns false and keeps
        // its default handling.
        replyEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendReply(replyEditText.text)
                true
            } else {
                false
            }
        }
        sendButton.setOnClickListener{ sendReply(replyEditText.text) }
        dismissView.setOnClickListener{ dismissModel() }
        if (SdkVersionFlags.isAtLeastApi23) {
            // View.setOnScrollChangeListener needs API 23, hence the guard. The indicator is
            // selected whenever the list can still scroll up, i.e. it is not at the top.
            recyclerView.setOnScrollChangeListener { _, _, _, _, _ ->
                scrollIndicator.setSelected(recyclerView.canScrollVertically(-1))
            }
        }
        dialogModel.actionsExpanded.observeForever(visibilityListener)
        manager.notificationHelper.addListener(this)
    }

    private fun setClearAllVisible(visible: Boolean) {
        clearAllView.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    private fun setSendEnabled(enabled : Boolean) {
        // The tint comes from theme attributes: the primary foreground color when sending is
        // possible, the secondary one otherwise.
        ViewUtil.setImageTint(sendButton, ThemeUtils.resolveAttrColor(replyEditText.context, if (enabled) R.attr.onBackgroundColor else R.attr.onBackgroundSecondaryColor))
        sendButton.isEnabled = enabled
    }

    private fun sendReply(reply : CharSequence?) {
        // Null or empty input does nothing, so the send button and IME action cannot send an empty
        // reply.
        if (!reply.isNullOrEmpty()) {
            (model.pendingNotification.value as ReplyAction?)?.sendReply(manager, reply)
            replyEditText.setText("")
            // Clearing the stored draft keeps sent text from being restored the next time the
            // reply box opens.
            manager.actionsManager.clearPendingReply()
        }
    }

    /**
     * Sets the text and moves the cursor to its end. reply must not be null, because its length is
     * read with !!.
     */
    fun setReplyText(reply : CharSequence?) {
        replyEditText.setText(reply)
        replyEditText.setSelection(reply!!.length)
    }

    private fun updateReply(reply : ReplyAction?) {
        val isVisible: Boolean = reply != null
        // Reads as (group visible) == isVisible, so it returns when the box is already in the
        // requested state. This stops the text watcher from being added twice and stops the draft
        // from being overwritten.
        if (replyGroup.getVisibility() == View.VISIBLE == isVisible) {
            return
        }
        replyGroup.setVisibility(if (isVisible) View.VISIBLE else View.GONE)
        if (!isVisible) {
            // Keep the unsent text as a draft before hiding the reply box
            host.inputMethodManager.hideSoftInputFromWindow(
                replyEditText.windowToken, 0
            )
            // Saved before the text is cleared on the next line. Otherwise the draft would be
            // lost.
            draftStore.setPendingReply(model, replyEditText.text.toString())
            replyEditText.setText("")
            // Removed after the clear, so this setText does not go through onTextChanged. It is
            // added back at the end of the show path.
            replyEditText.removeTextChangedListener(this)
            return
        }
        val entry = reply!!.source
        val action = reply!!.action
        val isDarkTheme = ThemingManager.isDarkTheme(activity)
        val color = entry.resolveIconColor(isDarkTheme)
        val strokeWidth = FloatRounder.round(
            ThemeUtils.dimension(
                manager.context,
                R.dimen.notification_reply_edit_text_stroke_width
            )
        )
        ViewUtil.setStroke2(replyBox, strokeWidth, color)
        // Falls back to an empty draft when nothing is stored, which leaves send disabled below.
        val draft: CharSequence = draftStore.pendingReply?.reply ?: ""
        replyEditText.setText(draft)
        replyEditText.setHint(action.title)
        // Called explicitly because the text watcher is attached only at the end of this method,
        // so the setText above does not update the button.
        setSendEnabled(draft.length > 0)
        // Focus and the soft keyboard are requested only while a notification is pending.
        // FocusListener hides the keyboard again when focus leaves the field.
        if (model.isNotificationPending) {
            replyEditText.onFocusChangeListener = FocusListener
            replyEditText.setVisibility(View.VISIBLE)
            replyEditText.requestFocus()
            host.inputMethodManager.showSoftInput(
                replyEditText,
                InputMethodManager.SHOW_IMPLICIT
            )
            val editable = replyEditText.text
            replyEditText.setSelection(editable!!.length)
        }
        // Attached last, so only the user's own edits from here on toggle the send button.
        replyEditText.addTextChangedListener(this)
    }

    /**
     * Called by the elastic drag layout when it is dragged far enough to dismiss.
     */
    override fun onDismiss() {
        dismissModel()
        elasticDragLayout.resetPosition(false)
    }

    override fun onRemove() {
        // Hiding the reply box first saves any unsent text as a draft before the listeners go
        // away.
        if (model.pendingNotification.value != null) updateReply(null)
        val alphaOut = AlphaAnimation(1f, 0f)
        alphaOut.setDuration(100)
        rootView.startAnimation(alphaOut)
        // The list is detached and its recycled views dropped only after the 100 ms fade, so the
        // items stay visible while they fade.
        alphaOut.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                rootView.setVisibility(View.INVISIBLE)
                itemTouchHelper.attachToRecyclerView(null)
                recyclerView.setAdapter(null)
                val recycledViewPool = recyclerView.getRecycledViewPool()
                recycledViewPool.clear()
            }
        })
        alphaOut.start()
        // Each registration made in the constructor is undone here. The observers were added with
        // observeForever and would otherwise keep this controller reachable.
        contentContainer.removeOnLayoutChangeListener(this)
        editView.setOnClickListener(null)
        clearAllView.setOnClickListener(null)
        sendButton.setOnClickListener(null)
        elasticDragLayout.removeDragListener(this)
        replyEditText.setOnEditorActionListener(null)
        dismissView.setOnClickListener(null)
        model.actionsExpanded.removeObserver(visibilityListener)
        model.pendingNotification.removeObserver(notificationListener)
        manager.notificationHelper.removeListener(this)
        if (SdkVersionFlags.isAtLeastApi23) {
            recyclerView.setOnScrollChangeListener(null)
        }
        super.onRemove()
    }

    override fun onSelectionChanged(selection: ActiveMediaTracker.Selection?) {}

    override fun onDragProgress(progress: Float, startX: Float, startY: Float, dx: Float) {}

    override fun onChanged(key: NotificationKey?, optional: Boolean) {
        // Only changes whose key equals the popup item's key refresh the model. Two null keys also
        // count as equal.
        if (KeyComparator.matches(key, model.source.model)) model.onNotificationsChanged(true)
    }

    override fun onAlreadyShown() {
        TODO("Not yet implemented")
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Keeps the send button in step with the field: enabled exactly when the text is
        // non-empty.
        setSendEnabled(!s.isNullOrEmpty())
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        rootView.setVisibility(View.VISIBLE)
        // Filled with the root's on-screen x and y, so subtracting it turns the screen-space
        // anchor into root-relative coordinates.
        val xy = IntArray(2)
        val anchor = model.anchor
        rootView.getLocationOnScreen(xy)
        // For example, an anchor at screen y 900 with the root drawn at screen y 100 passes 800
        // with the container's current height.
        val y : Float = manager.layoutMetrics.computeCellX(anchor.y - xy[1], contentContainer.getHeight()).toFloat()
        if (!animationStarted) {
            // First layout: place the container and reveal the dialog from the anchor point
            replyContainer.setY(y)
            animationStarted = true
            val animator: Animator? =
                ViewUtils.animateTranslation(
                    rootView,
                    anchor.x - xy[0],
                    anchor.y - xy[1]
                )
            // The reveal runs for 300 ms. Its start makes the container visible and sets
            // animating.
            animator!!.setDuration(300)
            animator!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                    // Focus is requested only after the reveal, so the keyboard does not open
                    // while the popup is still moving.
                    if (model.isNotificationPending) {
                        replyEditText.requestFocus()
                    }
                }

                override fun onAnimationStart(animation: Animator) {
                    contentContainer.setVisibility(View.VISIBLE)
                    animating = true
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            // Posted instead of started here, so the animator runs after this layout callback
            // returns.
            Handler().post(AnimatorStarter(animator))
        } else {
            contentContainer.setVisibility(View.VISIBLE)
            // Nothing moves when the computed y has not changed, which skips layout passes that do
            // not affect placement.
            if (y != replyContainer.getY()) {
                // During the reveal the container jumps straight to the new y instead of starting
                // a second animation on it.
                if (animating) {
                    replyContainer.setY(y)
                } else {
                    replyContainer.animate().y(y).setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            if (model.isNotificationPending) {
                                replyEditText.requestFocus()
                            }
                        }
                    })
                }
            }
        }
    }

    override fun onLayoutChanged(metrics: LauncherLayoutMetrics) {
        // The height is read from manager.layoutMetrics, not from the metrics argument. After the
        // new layout params are set, the list is asked to lay out again.
        val height = manager.layoutMetrics.computeWidgetHeight()
        val params: FrameLayout.LayoutParams = replyContainer.getLayoutParams() as FrameLayout.LayoutParams
        params.height = height
        replyContainer.setLayoutParams(params)
        recyclerView.requestLayout()
    }
}

/**
 * Maps the launcher root's shortcuts2 to the draft store used by this popup.
 */
private val LauncherRoot.actionsManager: ActionsManager
    get() = shortcuts2

/**
 * Read in the constructor to decide whether the edit button is shown.
 */
private val AppInfo.itemCount: Int
    get() = getItemCount()

private val AppInfo.titleText: String
    get() = getTitleText()

/**
 * Night mode decides which icon color is used for the reply box stroke.
 */
private fun ThemingManager.Companion.isDarkTheme(context: Context): Boolean = isNightMode(context)

/** Where the popup's container goes: centred on the anchor's y, kept between toolbar and bottom inset. */
private fun LauncherLayoutMetrics.computeCellX(anchorY: Int, height: Int): Int = computeCenteredTop(anchorY, height)

/** The popup's height: the content height below the toolbar, held between 80 and 500 dp. */
private fun LauncherLayoutMetrics.computeWidgetHeight(): Int = getClampedContentHeight()

/** Compares a changed notification key with the key of the popup's item. */
private object KeyComparator {
    // Uses ==, so it compares by the key type's equals.
    fun matches(key: NotificationKey?, other: NotificationKey?): Boolean = key == other
}

/** Starts the reveal animator once the layout pass that posted it has finished. */
private class AnimatorStarter(private val animator: Animator) : Runnable {
    /**
     * Started on the main handler's next message.
     */
    override fun run() = animator.start()
}

/** The reply field gives the soft keyboard back when it loses focus. */
private object FocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // getSystemService can return null, and the safe call then skips hiding the keyboard.
        if (!hasFocus) v.context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(v.windowToken, 0)
    }
}

/** The edit button: opens the details dialog of the popup's item, where its icon and name are edited. */
private class SwipeActionsClickListener(
    private val controller: ReplyDialogView,
    private val item: AppInfo,
    private val model: ActionsDialogModel
) : View.OnClickListener {
    /**
     * Passes the clicked view and the controller's manager along with the item.
     */
    override fun onClick(v: View) {
        // The details sheet takes the place of the popup.
        ItemHolder.open(controller.manager, v, item)
    }
}

/** Clear all: every clearable notification of the popup's app is dismissed. */
private class ActionClickListener(private val model: ActionsDialogModel) : View.OnClickListener {
    /**
     * Clear-all delegates to the model's notifyItems.
     */
    override fun onClick(v: View) = model.notifyItems()
}
