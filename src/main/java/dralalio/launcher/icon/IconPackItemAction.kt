package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import dralalio.launcher.dialog.ChoiceSheet

/**
 * Suspending callback for one icon pack row of the choice sheet; it waits
 * on the factory for that pack and returns its result.
 */
internal class IconPackItemAction(
    private val pack: IconPackInfo,
    private val outer: IconPackListBuilder,
    private val builder: ChoiceSheet<IconPackInfo>.Builder
) : suspend () -> Drawable? {
    /**
     * Runs as the row's onLoad and suspends until the factory returns the choice for this pack.
     */
    override suspend fun invoke(): Drawable? = outer.factory.loadDrawable(pack)
}
