package dralalio.launcher.notification

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import dralalio.launcher.core.LauncherRoot
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

internal class ChipTextClickListener(
    private val chip: Chip,
    text: CharSequence,
    color: Float,
    root: ChipGroup,
    tint: ColorStateList,
    private val launcherRoot: LauncherRoot,
    private val item: ReplyAction,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The chip's text is read at click time, so the reply carries whatever the chip shows when
        // tapped.
        launcherRoot.notificationHandler.handleChipClick(item, chip.text)
    }
}

internal class ChipViewFactory(private val context: Context, private val root: LauncherRoot) : () -> View {
    /**
     * Every call builds a new chip with the renderer's typeface, so each produced view is a
     * separate instance.
     */
    override fun invoke(): View {
        val chip = Chip(context)
        chip.typeface = root.textRenderer.maybeFixBroadcastReceiverLeak.create(true, true)
        return chip
    }
}
