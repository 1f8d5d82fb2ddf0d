/*
 * Configures a selection dialog for the Niagara Pro font and exposes its manager and launcher
 * root, so the callback objects it creates can reach both.
 */
package dralalio.launcher.text

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleSelectionItem

class NiagaraFontDialogBuilder(val manager: CustomFontManager, val launcherRoot: LauncherRoot) :
    Function1<SimpleSelectionItem.DialogBuilder, Unit> {
    override fun invoke(builder: SimpleSelectionItem.DialogBuilder) {
        builder.run {
            setTitleRes(R.string.font_family_niagara_pro)
            setDismissOnTouchEnabled()
            // The negative-button slot gets a layout resource plus a HeaderFontBinder instead of a
            // text label.
            setNegativeButton(R.layout.font_niagara_pro_dialog_content, HeaderFontBinder(this@NiagaraFontDialogBuilder))
            setMessageRes(R.string.font_niagara_neo_summary)
            // The apply button appears only for pro users; others get the purchase button.
            if (manager.isPro) {
                setPositiveButton(R.string.font_apply, positiveListener = ApplyButtonLambda(this@NiagaraFontDialogBuilder))
            } else {
                addFeatureToggle(manager.purchaseModel)
            }
            // The cancel and checked callbacks are wired for pro and non-pro users alike; the
            // checked callback reopens the font chooser when passed false.
            setCancelButton(FontListClickHandler(this@NiagaraFontDialogBuilder))
            setOnCheckedListener(DismissOnCancelLambda(this@NiagaraFontDialogBuilder))
        }
    }
}
