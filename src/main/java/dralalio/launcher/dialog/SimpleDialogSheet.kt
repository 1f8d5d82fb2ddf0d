package dralalio.launcher.dialog

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.ui.ButtonDefaultBackground

open class SimpleDialogSheet(
    context: DialogHost,
    model: SimpleSelectionItem
) : SheetDialog<SimpleSelectionItem>(
    context, model, R.layout.dialog_sheet_simple
) {

    // Set once either button has been pressed.
    private var actionTaken = false

    private val headerTextView = sheet.findViewById<View>(R.id.header_text_view) as TextView
    private val contentTextView = sheet.findViewById<View>(R.id.content_text_view) as TextView
    private val largeImageView = sheet.findViewById<View>(R.id.large_image_view) as ImageView
    private val smallImageView = sheet.findViewById<View>(R.id.small_image_view) as ImageView
    private val positiveButton = sheet.findViewById<View>(R.id.button_positive) as TextView
    private val positiveSubtextView = sheet.findViewById<View>(R.id.positive_button_subtext) as TextView
    private val negativeButton = sheet.findViewById<View>(R.id.button_negative) as TextView
    private val proBadge = sheet.findViewById<View>(R.id.pro_badge)

    private val listeners = ArrayList<Listener>()

    init {
        // Zero means no custom content. Otherwise the layout is inflated into the container and
        // passed to negativeListener for setup.
        if (model.layoutRes != 0) {
            val container = sheet.findViewById<ViewGroup>(R.id.content_view_container)
            container.visibility = View.VISIBLE
            // With attachToRoot false, the inflated view itself is returned and attached only
            // once, by addView below.
            val view = inflater.inflate(model.layoutRes, container, false)
            container.addView(view)
            model.negativeListener?.invoke(this, view)
        }

        val title = model.title
        if (!title.isNullOrEmpty()) {
            headerTextView.visibility = View.VISIBLE
            headerTextView.text = title
        } else {
            headerTextView.visibility = View.GONE
        }

        if (model.message != null) {
            contentTextView.visibility = View.VISIBLE
            if (model.messageSelectable) {
                contentTextView.movementMethod = LinkMovementMethod.getInstance()
                contentTextView.setText(model.message, TextView.BufferType.SPANNABLE)
            } else {
                contentTextView.text = model.message
            }
        } else {
            contentTextView.visibility = View.GONE
        }

        // This runs after the block above, so its visibility and text win, and an empty message
        // ends up hidden.
        val message = model.message
        if (!message.isNullOrEmpty()) {
            contentTextView.visibility = View.VISIBLE
            contentTextView.text = message
        } else {
            contentTextView.visibility = View.GONE
        }

        val secondaryIcon = model.secondaryIcon
        if (secondaryIcon != null) {
            smallImageView.visibility = View.VISIBLE
            // The tint is cleared only when secondaryIconEnabled is false; otherwise the layout's
            // tint stays.
            if (!model.secondaryIconEnabled) {
                smallImageView.imageTintList = null
            }
            smallImageView.setImageDrawable(secondaryIcon)
        } else {
            smallImageView.visibility = View.GONE
        }

        if (model.icon != null) {
            largeImageView.visibility = View.VISIBLE
            largeImageView.setImageDrawable(model.icon)
        } else {
            largeImageView.visibility = View.GONE
        }

        val label = model.label
        // Formatting happens only for a non-null label. The button is hidden when the label
        // is null or the formatted text is empty.
        val heading = label?.let { ButtonDefaultBackground.formatWithSubtitle(it, model.subtitle) }
        if (!heading.isNullOrEmpty()) {
            positiveButton.visibility = View.VISIBLE
            positiveButton.text = heading
        } else {
            positiveButton.visibility = View.GONE
        }

        val headingText = model.footer
        if (!headingText.isNullOrEmpty()) {
            positiveSubtextView.visibility = View.VISIBLE
            positiveSubtextView.text = headingText
        } else {
            positiveSubtextView.visibility = View.GONE
        }

        val negativeText = model.neutralLabel
        if (!negativeText.isNullOrEmpty()) {
            negativeButton.visibility = View.VISIBLE
            negativeButton.text = negativeText
        } else {
            negativeButton.visibility = View.GONE
        }

        positiveButton.setOnClickListener { v ->
            actionTaken = true
            model.positiveListener?.invoke(this, v)
            // When cancelable is false, the sheet stays open after either button is pressed.
            if (model.cancelable) dismissModel()
        }
        negativeButton.setOnClickListener { v ->
            actionTaken = true
            model.neutralListener?.invoke(this, v)
            if (model.cancelable) dismissModel()
        }

        proBadge.visibility = if (model.dismissOnTouch) View.VISIBLE else View.GONE
    }

    /**
     * Reports whether a button was pressed before the sheet closed (false when it was dismissed
     * without one). Runs before the base onDismiss.
     */
    override fun onDismiss() {
        model.checkedListener?.invoke(this, actionTaken)
        super.onDismiss()
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    override fun removeViews() {
        // Each listener fires once and the list is then emptied, so a second removeViews fires
        // none of them.
        super.removeViews()
        listeners.forEach { it.onAction() }
        listeners.clear()
    }

    fun interface Listener {
        fun onAction()
    }
}

/**
 * The simple dialog sheet under the name its callers use.
 */
typealias LauncherDialog = SimpleDialogSheet
