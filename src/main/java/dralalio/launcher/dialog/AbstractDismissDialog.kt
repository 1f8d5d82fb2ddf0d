/*
 * Puts a dimmed dismiss view and the inflated dialog content into the host container. A tap on
 * that dim view, or a completed elastic drag on the content root, dismisses the model. The dim
 * view fades in once the content's first layout pass has run.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import dralalio.launcher.R
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.util.ViewUtils

abstract class AbstractDismissDialog<DM : SelectionItem>(
    cb: DialogHost,
    model: DM,
    private val layoutId: Int
) : LayoutDialogController<DM>(cb, model), android.view.ViewTreeObserver.OnGlobalLayoutListener, ElasticDragDismissFrameLayout.DragListener {
    private val dismissView = this.inflater.inflate(R.layout.dialog_background_dimm, container, false) as DialogDismissView
    protected val dialogRoot: ViewGroup
    protected val layoutTarget: ViewGroup
    protected val elasticLayout: ElasticDragDismissFrameLayout?

    override val layoutResId: Int
        get() = layoutId

    val dismissAnimator: ViewPropertyAnimator
        get() = ViewUtils.animateDismiss(this.dismissView)

    init {
        this.container.addView(this.dismissView)
        this.dialogRoot = this.inflateContent()
        val dialog = this.dialogRoot.findViewById<ViewGroup>(R.id.dialog)
        // Falls back to the whole root when the layout has no view with id dialog, so the layout
        // listener always has a target.
        this.layoutTarget = dialog ?: this.dialogRoot
        // Null when the root is not an ElasticDragDismissFrameLayout, and then no drag listener is
        // wired.
        this.elasticLayout = this.dialogRoot as? ElasticDragDismissFrameLayout
        this.layoutTarget.viewTreeObserver.addOnGlobalLayoutListener(this)
        this.dismissView.setOnClickListener { this.dismissModel() }
        this.elasticLayout?.addDragListener(this)
    }

    override fun onRemove() {
        // The drag listener is removed before the views are detached, so drag callbacks stop with
        // removal.
        super.onRemove()
        this.elasticLayout?.removeDragListener(this)
        this.host.container.removeView(this.dialogRoot)
        this.host.container.removeView(this.dismissView)
    }

    /**
     * Drag progress is ignored; only a finished drag, reported through onDismiss, has an effect.
     */
    override fun onDragProgress(first: Float, second: Float, third: Float, fourth: Float) {}

    override fun onDismiss() {
        this.dismissModel()
    }

    override fun onGlobalLayout() {
        // Unregistered on the first callback so the fade-in runs once and not on every later
        // layout pass.
        this.layoutTarget.viewTreeObserver.removeOnGlobalLayoutListener(this)
        this.dismissView.let {
            // Alpha is reset to zero so fadeIn starts from fully transparent.
            it.alpha = 0.0f
            ViewUtils.fadeIn(it)
        }
    }
}
