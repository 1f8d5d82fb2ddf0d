/*
 * Shows a model's content as a bottom sheet over a dimmed backdrop, and adds both views to the
 * host container at construction. The sheet starts hidden. After its first layout, inset listeners
 * place it and then expand or collapse it. A BottomSheetBehavior callback forwards events to
 * overridable hooks and fades the dim view. Dismissal blocks further state changes, hides the
 * sheet, then removes both views.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.purchase.listenWindowInsets
import app.purchase.runOnBottomSheetHidden
import dralalio.launcher.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

abstract class IconDrawer<DM : SelectionItem>(
    host: DialogHost,
    model: DM,
    private val styleRes: Int
) : LayoutDialogController<DM>(host, model), ViewTreeObserver.OnGlobalLayoutListener {

    // Hardware layers are used while the sheet settles, until it first reaches another state
    private var interactive = true
    /**
     * Added before sheetRoot in init, so it is drawn beneath the sheet.
     */
    val dimView: DialogDismissView =
        inflater.inflate(R.layout.dialog_background_dimm, host.container, false) as DialogDismissView
    private val sheetRoot: ViewGroup =
        inflater.inflate(R.layout.dialog_sheet_root, host.container, false) as ViewGroup
    val sheet: ViewGroup
    private val sheetBehavior: BottomSheetBehavior<View>

    /**
     * The view whose bottom padding is increased by the system bottom inset.
     */
    protected open val insetTarget: View get() = sheet

    /** The activity the sheet is shown in, as a Context (for opening links and such). */
    val hostContext: Context
        get() = ui

    /**
     * Picks the target in adjustSheetState: true expands the sheet, false collapses it.
     */
    protected open fun shouldAdjustInsets(): Boolean {
        return true
    }

    protected final override val container: ViewGroup get() = sheetRoot

    protected override val layoutResId: Int
        get() = styleRes

    protected open fun removeViews() {
        host.container.removeView(sheetRoot)
        host.container.removeView(dimView)
    }

    /**
     * Reaching STATE_HIDDEN by any route, such as a swipe down, dismisses the model.
     */
    protected open fun onStateChanged(sheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            dismissModel()
        }
    }

    protected open fun onSlide(sheet: View, slideOffset: Float) {}

    /**
     * Runs on the first state other than SETTLING; clearing interactive stops the callback from
     * changing layer types again.
     */
    protected open fun onSettled() {
        sheet.setLayerType(View.LAYER_TYPE_NONE, null)
        dimView.setLayerType(View.LAYER_TYPE_NONE, null)
        interactive = false
    }

    override fun onAlreadyShown() {}

    override fun onDismiss() {
        super.onDismiss()
        // Set before hiding, so later inset callbacks cannot bring the sheet back up through
        // adjustSheetState.
        dismissing = true
        // Slides the sheet away; its views are removed once it is hidden.
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        sheetBehavior.runOnBottomSheetHidden {
            removeViews()
        }
    }

    private var dismissing = false
    init {
        host.container.addView(dimView)
        host.container.addView(sheetRoot)
        dimView.alpha = 0F
        // Taps on the root area outside the sheet dismiss the model.
        sheetRoot.setOnClickListener {
            dismissModel()
        }
        sheet = inflateContent()
        sheetBehavior = BottomSheetBehavior.from<View>(sheet).apply {
            // Starting hidden lets adjustSheetState move the sheet up from STATE_HIDDEN later.
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(sheet1: View, newState: Int) {
                    this@IconDrawer.onStateChanged(sheet1, newState)
                    if (interactive) {
                        if (newState == BottomSheetBehavior.STATE_SETTLING) {
                            sheet.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                            dimView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        } else {
                            onSettled()
                        }
                    }
                }

                override fun onSlide(sheet1: View, slideOffset: Float) {
                    this@IconDrawer.onSlide(sheet1, slideOffset)
                    // Offsets run from -1 when hidden to 0 when collapsed. For example, -0.25
                    // gives alpha 0.75, and any offset above collapsed keeps full dim.
                    dimView.alpha = if (slideOffset < 0f) (1f + slideOffset) else 1f
                }

            })
        }
        sheet.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    @SuppressLint("SwitchIntDef")
    private fun adjustSheetState(expand: Boolean) {
        if (dismissing) {
            return
        }
        // Only a sheet that is settling or hidden is moved; other states are left as they are.
        when (sheetBehavior.state) {
            BottomSheetBehavior.STATE_SETTLING, BottomSheetBehavior.STATE_HIDDEN -> {
                sheetBehavior.state =
                    if (expand) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
            }

            BottomSheetBehavior.STATE_EXPANDED -> {
                dimView.alpha = 1F
            }
        }
    }

    final override fun onGlobalLayout() {
        // Removed at once, so the inset listeners are installed a single time.
        sheet.viewTreeObserver.removeOnGlobalLayoutListener(this)
        sheetRoot.listenWindowInsets { i, _, paddings ->
            val v = this
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            // The top inset is added to the paddings top, e.g. 8 + 24 = 32. The sheet state is
            // then adjusted on every inset pass.
            lp.topMargin = paddings.top + i.systemWindowInsetTop
            v.layoutParams = lp
            adjustSheetState(shouldAdjustInsets())
        }
        insetTarget.listenWindowInsets { i, paddings, _ ->
            val v = this
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, i.systemWindowInsetBottom + paddings.bottom)
        }
    }
}

/**
 * The bottom-sheet dialog controller under the name its subclasses use.
 */
typealias SheetDialog<DM> = IconDrawer<DM>
