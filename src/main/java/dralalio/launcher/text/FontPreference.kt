/*
 * Shows a font choice sheet and reports the checked ids when it closes. FontPreferenceModel
 * collects FontItems through FontOptionBuilder and binds itself to a FontPreference, whose
 * FontAdapter drives selection. The adapter's primary action clears ignoreChanges, and removeViews
 * calls onSelectionComplete only once that flag is false.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.RecyclerSheetDialog
import dralalio.launcher.dialog.SelectionItem

class FontPreference(
    host: DialogHost,
    model: FontPreference.FontPreferenceModel,
) : RecyclerSheetDialog<FontPreference.FontPreferenceModel>(host, model, R.string.pref_font, model.proBadge) {

    /**
     * While this is true, state changes are not passed to onSelectionComplete. It starts as the model's
     * dismissable flag.
     */
    private var ignoreChanges = model.dismissable

    private val adapter = FontAdapter(
        model.items, {
            // Accepting a choice turns reporting on; the item click handler only dismisses, so
            // closing that way reports ids only if ignoreChanges was already false.
            ignoreChanges = false
            // In single-select mode a pick closes the sheet at once; with multiSelect the sheet
            // stays open for more picks.
            if (!model.multiSelect) {
                dismissModel()
            }
        }, { dismissModel() },
        this,
    )

    init {
        // The adapter field is declared above this block, so it already exists when it is
        // attached.
        recyclerView.adapter = adapter
    }

    override fun removeViews() {
        super.removeViews()
        // Example: with a dismissable model, closing before any primary action leaves
        // ignoreChanges true, so nothing is reported.
        if (!ignoreChanges) {
            // The selection callback receives the ids that are checked at that moment.
            model.onSelectionComplete?.invoke(adapter.getCheckedIds())
        }
    }

    class FontPreferenceModel(
        context: LauncherContext,
        buildItems: ChoiceSheet<NonInstantiable>.Builder.() -> Unit,
    ) : ChoiceSheet<NonInstantiable>(context, buildItems) {

        override fun createBuilder(): ChoiceSheet<NonInstantiable>.Builder {
            return FontOptionBuilder()
        }

        override fun bind(host: DialogHost): DialogController<out SelectionItem> {
            return FontPreference(host, this)
        }

        inner class FontOptionBuilder : ChoiceSheet<NonInstantiable>.Builder() {
            /**
             * Title defaults to the text of titleRes and subtitle to null when subtitleRes is 0;
             * typeface has no default and must be given.
             */
            fun addFontItem(
                id: NonInstantiable,
                @StringRes titleRes: Int = 0,
                title: CharSequence = this@FontPreferenceModel.context.getText(titleRes),
                @StringRes subtitleRes: Int = 0,
                subtitle: CharSequence? =
                    if (subtitleRes == 0) null else this@FontPreferenceModel.context.getText(subtitleRes),
                isChecked: Boolean = false,
                typeface: Typeface?,
                viewPredicate: ((View) -> Boolean)? = null,
            ) {
                // order is the count of items already added, so the first item gets 0 and the next
                // 1; the custom font layout id makes FontAdapter use FontViewHolder for it.
                items.add(
                    FontAdapter.FontItem(
                        title = title,
                        subtitle = subtitle,
                        iconProvider = null,
                        order = items.size,
                        id = id,
                        checked = isChecked,
                        resId = R.layout.dialog_sheet_tile_radio_button_custom_font,
                        selectable = true,
                        typeface = typeface,
                        viewPredicate = viewPredicate,
                    )
                )
            }
        }
    }
}
