/*
 * Describes a dialog sheet. The constructor runs the caller's builder lambda against a fresh
 * DialogBuilder, copies each configured value into read-only properties, and bind later hands the
 * whole item to a SimpleDialogSheet. DialogBuilder is an inner class, so its resource-id overloads
 * resolve text and drawables through the outer item's Context. Builder calls that touch the same
 * field overwrite one another, so the last call wins. A missing title aborts construction with
 * IllegalStateException.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import purchase.Feature
import app.purchase.PurchaseModel

/**
 * The builder lambda runs exactly once, inside init, so every value is fixed before the object can
 * be used; context is kept for the builder's resource lookups.
 */
open class SimpleSelectionItem(
        private val context: Context,
        val cancelable: Boolean,
        builder: DialogBuilder.() -> Unit
) : SelectionItem() {

    val checkedListener: (SimpleDialogSheet.(Boolean) -> Unit)?
    private val bindListener: (SimpleDialogSheet.() -> Unit)?
    val title: CharSequence
    /**
     * Filled by setNegativeButton, setCustomContent or setLayoutRes, always paired with layoutRes.
     */
    val negativeListener: (SimpleDialogSheet.(View?) -> Unit)?
    val label: CharSequence?
    var subtitle: CharSequence?
        private set
    val neutralLabel: CharSequence?
    var footer: CharSequence?
        private set
    val message: CharSequence?
    val positiveListener: (SimpleDialogSheet.(View?) -> Unit)?
    val messageSelectable: Boolean
    /**
     * Stays 0 when no layout was set, because the builder's default is 0.
     */
    val layoutRes: Int
    val icon: Drawable?
    val secondaryIconEnabled: Boolean
    val secondaryIcon: Drawable?
    val neutralListener: (SimpleDialogSheet.(View?) -> Unit)?
    val dismissOnTouch: Boolean

    init {
        DialogBuilder().apply(builder).let {
            // Title is the only required value. A later setTitleOverride(null) or setHeading(null)
            // clears a title set earlier and makes this throw.
            title = it.title ?: throw IllegalStateException("Title cannot be null")
            message = it.message
            positiveListener = it.positiveListener
            negativeListener = it.negativeListener
            checkedListener = it.checkedListener
            bindListener = it.bindListener
            label = it.label
            subtitle = it.subtitle
            neutralLabel = it.neutralLabel
            footer = it.footer
            icon = it.icon
            secondaryIcon = it.secondaryIcon
            messageSelectable = it.messageSelectable
            secondaryIconEnabled = it.secondaryIconEnabled
            layoutRes = it.layoutRes
            neutralListener = it.neutralListener
            dismissOnTouch = it.dismissOnTouch
        }
    }

    /**
     * Each call wraps this same item in a new SimpleDialogSheet, so every sheet reads the values
     * captured at construction.
     */
    override fun bind(cb: DialogHost): DialogController<out SelectionItem> {
        return SimpleDialogSheet(cb, this)
    }


    /**
     * Every property has a private setter, so only the methods below change them; each starts
     * null, false or 0, except secondaryIconEnabled, which starts true.
     */
    inner class DialogBuilder {
        var title: CharSequence? = null
            private set
        var message: CharSequence? = null
            private set
        var positiveListener: (SimpleDialogSheet.(View?) -> Unit)? = null
            private set
        var icon: Drawable? = null
            private set
        var messageSelectable: Boolean = false
            private set
        var negativeListener: (SimpleDialogSheet.(View?) -> Unit)? = null
            private set
        var layoutRes = 0
            private set
        var label: CharSequence? = null
            private set
        var subtitle: CharSequence? = null
            private set
        var neutralLabel: CharSequence? = null
            private set
        var footer: CharSequence? = null
            private set
        var secondaryIcon: Drawable? = null
            private set
        var neutralListener: (SimpleDialogSheet.(View?) -> Unit)? = null
            private set
        var dismissOnTouch: Boolean = false
            private set
        var bindListener: (SimpleDialogSheet.() -> Unit)? = null
            private set
        var checkedListener: (SimpleDialogSheet.(Boolean) -> Unit)? = null
            private set
        var secondaryIconEnabled: Boolean = true
            private set

        /**
         * The text is resolved right away with context.getText.
         */
        fun setNeutralButton(labelRes: Int, positiveListener: ((SimpleDialogSheet, View?) -> Unit)? = null) {
            setNeutralButton(context.getText(labelRes), positiveListener)
        }

        /**
         * The listener argument is stored as neutralListener; label and listener are replaced
         * together, so passing null clears an earlier listener.
         */
        fun setNeutralButton(label: CharSequence?, positiveListener: ((SimpleDialogSheet, View?) -> Unit)?) {
            this.neutralLabel = label
            this.neutralListener = positiveListener
        }

        /**
         * labelRes is always resolved, while 0 for subtitleRes or footerRes means no text; for
         * example, setPositiveButton(R.string.x) leaves subtitle and footer null.
         */
        fun setPositiveButton(labelRes: Int, subtitleRes: Int = 0, footerRes: Int = 0, positiveListener: ((SimpleDialogSheet, View?) -> Unit)? = null) {
            setPositiveButton(context.getText(labelRes), if (subtitleRes != 0)
                context.getText(subtitleRes) else null, if (footerRes != 0)
                context.getText(footerRes) else null, positiveListener)
        }

        /**
         * Sets all four positive-button fields at once, so an omitted argument resets a subtitle
         * or footer set earlier to null.
         */
        fun setPositiveButton(label: CharSequence? = null, subtitle: CharSequence? = null, footer: CharSequence? = null, positiveListener: ((SimpleDialogSheet, View?) -> Unit)? = null) {
            this.label = label
            this.subtitle = subtitle
            this.footer = footer
            this.positiveListener = positiveListener
        }


        fun addEnableButton(enabled: Boolean, positiveListener: ((SimpleDialogSheet, View?) -> Unit)?) {
            // enabled=true gives button_keep_enabled and false gives button_enable; subtitle and
            // footer are cleared because setPositiveButton replaces them.
            setPositiveButton(if(enabled) R.string.button_keep_enabled else R.string.button_enable, positiveListener = positiveListener)
        }

        fun addDisableButton(enabled: Boolean, positiveListener: ((SimpleDialogSheet, View?) -> Unit)? = null) {
            // Uses the neutral slot, so it replaces any earlier setCancelButton or
            // setNeutralButton.
            setNeutralButton(if(enabled) R.string.button_disable else R.string.button_keep_disabled, positiveListener)
        }

        fun setTitleOverride(title: CharSequence?) {
            this.title = title
        }

        fun setTitleRes(titleRes: Int) {
            setTitleOverride(context.getText(titleRes))
        }

        fun setIconDrawable(icon: Drawable?) {
            this.icon = icon
        }

        /**
         * The drawable is loaded at build time; if getDrawable returns null, icon stays null.
         */
        fun setIconRes(iconRes: Int) {
            setIconDrawable(context.getDrawable(iconRes))
        }


        /** The text under the title (the sheet's message). */
        fun setSubtitle(text: CharSequence?) {
            // Writes message, not the subtitle property, and resets messageSelectable to false.
            setMessage(text)
        }

        /** The sheet's title given as text. */
        fun setHeading(text: CharSequence?) {
            setTitleOverride(text)
        }

        /** The line under the positive button's label. */
        fun setPositiveSubtext(text: CharSequence?) {
            // Changes only subtitle, leaving the positive label, footer and listener in place,
            // unlike setPositiveButton.
            subtitle = text
        }

        fun addMessage(messageRes: Int) {
            setMessageRes(messageRes)
        }

        /** A layout shown in the sheet under the message, bound once the sheet is shown. */
        fun setCustomContent(layoutRes: Int, bind: (SimpleDialogSheet, View) -> Unit) {
            // Shares the layoutRes and negativeListener slots with setNegativeButton and
            // setLayoutRes, so the last of the three wins; the adapter turns the two-argument
            // callback into the receiver-style listener.
            setNegativeButton(layoutRes) { view -> bind(this, view!!) }
        }

        fun setMessageRes(messageRes: Int, selectable: Boolean = false) {
            setMessage(context.getText(messageRes), selectable)
        }

        fun setOnCheckedListener(checkedListener: (SimpleDialogSheet.(Boolean) -> Unit)?) {
            this.checkedListener = checkedListener
        }


        /**
         * selectable defaults to false, so a later call without it turns selection off again.
         */
        fun setMessage(message: CharSequence?, selectable: Boolean = false) {
            this.message = message
            this.messageSelectable = selectable
        }

        fun setNegativeButton(layoutRes: Int, negativeListener: (SimpleDialogSheet.(View?) -> Unit)?) {
            this.layoutRes = layoutRes
            this.negativeListener = negativeListener
        }

        /** [setNegativeButton]'s layout and bind listener, for callers that name the sheet. */
        fun setLayoutRes(layoutRes: Int, listener: (SimpleDialogSheet, View) -> Unit) {
            // Same effect as setCustomContent.
            setNegativeButton(layoutRes) { view -> listener(this, view!!) }
        }

        fun setSecondaryIcon(icon: Drawable?, enabled: Boolean) {
            secondaryIcon = icon
            // The drawable may be null while enabled stays true; the two values are set
            // independently.
            secondaryIconEnabled = enabled
        }

        fun setSecondaryIconRes(resId: Int, enabled: Boolean) {
            setSecondaryIcon(context.getDrawable(resId), enabled)
        }

        /**
         * Calling it with no argument turns dismissal on; the field itself starts false.
         */
        fun setDismissOnTouchEnabled(dismissOnTouch: Boolean = true) {
            this.dismissOnTouch = dismissOnTouch
        }

        fun setCancelButton(listener: ((SimpleDialogSheet, View?) -> Unit)? = null) {
            // Fills the neutral slot with button_cancel, replacing any neutral label and listener
            // set before.
            setNeutralButton(R.string.button_cancel, listener)
        }

        fun addFeatureToggle(f: PurchaseModel, enabled: Boolean = false) {
            // createButton's result supplies the positive label from its title and the subtitle
            // from its message; footer is cleared, and the click goes to a DismissClickHandler
            // wrapping that result.
            f.createButton(enabled, Feature.FEATURE_PREVIEW).let {
                setPositiveButton(it.title, it.message, null,
                        DismissClickHandler(it))
            }
        }

        fun addEnableToggle(f: PurchaseModel, enabled: Boolean, checkListener: (SimpleDialogSheet.(Boolean) -> Unit)?) {
            // Only when snapshot.isPro is true does the positive button become the enable or
            // keep-enabled choice with checkListener attached; otherwise the feature toggle fills
            // the positive slot.
            if (f.snapshot.isPro) {
                addEnableButton(enabled, ConditionalClickHandler(enabled, f, checkListener))
            } else {
                addFeatureToggle(f)
            }
            // Runs on both branches, so the neutral slot always ends up with the disable or
            // keep-disabled label and a FlagClickHandler built from the same enabled flag and
            // checkListener.
            addDisableButton(enabled, FlagClickHandler(enabled, checkListener))
        }
    }
}
