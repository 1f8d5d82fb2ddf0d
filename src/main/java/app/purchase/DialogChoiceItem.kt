/*
 * Builds a grid tile whose title, summary and optional icon come from resource ids, resolved
 * through the builder's Android context. When bound, the tile runs its click listener with the
 * selection view and then posts the settings' mode and text appearance to the root's event bus
 * through the private extensions at the end of the file.
 */
package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import app.purchase.TileAdapter.InfoTileViewHolder
import app.purchase.TileAdapter.TileViewHolder
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

/**
 * Defaults are evaluated in order, so each can use earlier parameters: the summary falls back to
 * the okay-button string, and an icon is loaded only when extras is nonzero.
 */
class DialogChoiceItem(
    k: ItemBuilder,
    id: Int = 0,
    title: CharSequence = k.appContext.getString(id),
    user: Int = R.string.button_okay,
    private val summary: CharSequence = k.appContext.getString(user),
    extras: Int = 0,
    drawable: Drawable? = if (extras != 0) DrawableUtils.getDrawable(k.appContext, extras) else null,
    private val alignment: Alignment = Alignment.INFO,
    private val clickListener: (DialogChoiceItem, View) -> Unit
) : BaseChoiceItem(
    k.context,
    capabilities = 3,
    style = StyleFactory.StyleFactoryHelper.createStyle(k.settings.mode),
    title = title,
    drawable = drawable
), GridItem {

    val textAppearance = k.settings.textAppearance
    val mode = k.settings.mode

    override val style: Alignment
        get() = alignment

    /**
     * The base class binds first, then the listener runs, and only then is the mode posted to the
     * bus.
     */
    override fun onBind(holder: TileViewHolder, selection: View) {
        super.onBind(holder, selection)
        clickListener(this, selection)
        host.styleController.applyStyle(this.mode, this.textAppearance)
    }

    override val modeIndex: Int
        get() = mode.ordinal

    /**
     * Equality looks only at mode, so items with different titles or summaries but the same mode
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is DialogChoiceItem && other.mode == mode
    }

    override fun hashCode(): Int {
        // Mixes the base hash with the mode ordinal; a base hash of 7 and ordinal 2 give 31 * 7 +
        // 2 = 219.
        var result = super.hashCode()
        result = 31 * result + mode.ordinal
        return result
    }

    override fun bindTitle(holder: TileViewHolder) {
        super.bindTitle(holder)
        // Throws IllegalArgumentException for any other holder type, because only the info holder
        // has the action text view that shows the summary.
        require(holder is InfoTileViewHolder) { "Failed requirement for $holder" }
        holder.actionText.visibility = View.VISIBLE
        holder.actionText.text = summary
    }

    override fun toString(): String {
        return "BAnswzWOWg{JAnswymkY=$mode}"
    }

    class ItemBuilder(
        val context: LauncherRoot,
        val settings: AppSettings
    ) {

        val appContext: Context
            get() = context.androidContext
    }
}

private val InfoTileViewHolder.actionText: android.widget.TextView
    get() = getActionText()

private val LauncherRoot.androidContext: Context
    get() = context

/** Loads the card's icon resource. */
private object DrawableUtils {
    fun getDrawable(context: Context, resId: Int): Drawable? =
        androidx.core.content.ContextCompat.getDrawable(context, resId)
}

/**
 * The root's onboarding bus: a tapped card posts its feature again, so the bus re-checks whether
 * the feature is still pending and withdraws the card if not.
 */
private val LauncherRoot.styleController: OnboardingEventBus
    get() = eventBus

private fun OnboardingEventBus.applyStyle(feature: OnboardingFeature, provider: OnboardingProvider) =
    post(feature, provider)
