/*
 * Fills a dialog sheet's view with the launcher icon and the untranslated app name, then turns its
 * switch on after a short pause.
 */
package dralalio.launcher.notification

import android.graphics.drawable.AdaptiveIconDrawable
import androidx.core.content.ContextCompat
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.SdkVersionFlags
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object LegacyAccessDialogBinder {

    operator fun invoke(dialog: SimpleDialogSheet, view: View) {
        // On API 26 and newer the icon is an adaptive icon layered from a dark-blue color
        // background and the foreground drawable; older versions use the mipmap launcher icon.
        val drawable = if (SdkVersionFlags.isAtLeastApi26) {
            val bgDrawable = ColorDrawable(ContextCompat.getColor(dialog.ui, R.color.niagara_dark_blue))
            val fgDrawable = dialog.ui.getDrawable(R.drawable.ic_launcher_foreground)
            AdaptiveIconDrawable(bgDrawable, fgDrawable)
        } else {
            dialog.ui.getDrawable(R.mipmap.ic_launcher)
        }
        view.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(drawable)
        view.findViewById<TextView>(R.id.header_text_view)
            .setText(R.string.app_name_untranslated)

        // The switch is set 800 ms after binding, in a coroutine started from the dialog, rather
        // than right away.
        dialog.launch {
            delay(800)
            view.findViewById<SwitchMaterial>(R.id.compound_button).isChecked = true
        }
    }

}
