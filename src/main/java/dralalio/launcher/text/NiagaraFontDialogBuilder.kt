package dralalio.launcher.text

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleDialog

/**
 * Builds the font dialog; every callback gets this builder so it can reach the manager and the
 * launcher root.
 */
class NiagaraFontDialogBuilder(val manager: CustomFontManager, val launcherRoot: LauncherRoot) :
    Function1<SimpleDialog.DialogBuilder, Unit> {
    override fun invoke(builder: SimpleDialog.DialogBuilder) {
        builder.run {
            setTitleRes(R.string.font_family_niagara_pro)
            addEnableToggle()
            setNegativeButton(R.layout.font_niagara_pro_dialog_content, HeaderFontBinder(this@NiagaraFontDialogBuilder))
            setSubtitle(R.string.font_niagara_neo_summary)
            // The apply button appears only when the weather text renderer is available; otherwise
            // the weather object becomes the secondary icon.
            if (launcherRoot.weather.textRenderer.isAvailable) {
                setPositiveButton(R.string.font_apply, onClick = ApplyButtonLambda(this@NiagaraFontDialogBuilder))
            } else {
                setSecondaryIcon(launcherRoot.weather)
            }
            setCancelButton(FontListClickHandler(this@NiagaraFontDialogBuilder))
            setCheckedListener(DismissOnCancelLambda(this@NiagaraFontDialogBuilder))
        }
    }
}
