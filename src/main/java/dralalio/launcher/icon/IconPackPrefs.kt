package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.drawable.DrawableCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext2
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.util.SwitchCaseException
import app.purchase.ReinitItemInfoTask
import kotlinx.coroutines.coroutineScope

class IconPackPrefs {

    suspend fun LauncherContext2.refreshIconShape() {
        coroutineScope {
            // Reinitialises every icon with parallel mode off.
            ReinitItemInfoTask(
                            this@refreshIconShape,
                            ReinitItemInfoTask.ReinitType.ALL_ICONS,
                            parallelMode = false)
                    .doInBackground()
        }
    }

    private inner class ShapeDialogLambda(private val context: LauncherContext2)
            : (ChoiceSheet<Int>.Builder) -> Unit {

        override fun invoke(k: ChoiceSheet<Int>.Builder): Unit = with(k) {
            with(context) { populateShapeDialog(k) }
        }
    }

    private inner class ShapeChangeListener(
        private val context: LauncherContext2,
        private val currentShape: Int,
        private val currentReshape: Boolean)
            : (Collection<Int>) -> Unit {

        override fun invoke(which: Collection<Int>) {
            val reshape = which.contains(Int.MIN_VALUE)
            // The first value that is not the toggle marker is the new shape; if only the toggle
            // is selected, first() throws NoSuchElementException.
            val newShape = which.first { it != Int.MIN_VALUE }

            // When neither the shape nor the toggle changed, nothing is written and icons are not
            // reapplied.
            if (currentShape == newShape && currentReshape == reshape) {
                return
            }

            context.sharedPreferences().edit {
                putInt("dralalio.launcher.key.ICON_SHAPE", newShape)
            }

            context.sharedPreferences().edit {
                putBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", reshape)
            }

            // Runs after both preferences are written, so the new shape and reshape flag are in
            // storage before it is called.
            context.applyShape(calledManually = true)
        }
    }

    private fun LauncherContext2.populateShapeDialog(k: ChoiceSheet<Int>.Builder): Unit = with(k) {
        val iconDrawer = dependencies.iconDrawer
        setTitleRes2(R.string.icon_shape)

        if (iconPack != null) {
            // Show a notice while an icon pack is in use.
            setTitleRes(R.string.icon_shape_notice)
        }

        // Shape values: 1 = original, 2 = circle, 3 = squircle (default), 4 = rounded rectangle.
        for (shape in listOf(2, 3, 4, 1)) {
            // Shape 1 (original) has no preview icon; the else branch cannot be reached for the
            // four listed values.
            val iconRes = when (shape) {
                2 -> R.drawable.ic_circle_24dp
                3 -> R.drawable.ic_squircle_24dp
                4 -> R.drawable.ic_rounded_rectangle_24dp
                1 -> null
                else -> throw SwitchCaseException(iconShapeOf())
            }
            addItem(
                    value = shape,
                    title = shapeNameResOf(shape),
                    summaryRes = if (shape == 3) R.string.option_default else 0,
                    icon = { iconShapeDrawable(iconRes, iconDrawer, this@populateShapeDialog) })
        }

        val currentShape = iconShapeOf()
        removeItem(currentShape)

        // Int.MIN_VALUE marks the reshape toggle among the shape values.
        val reshape = shouldReshapeNonAdaptive()
        addToggle(
                value = Int.MIN_VALUE,
                titleRes = R.string.icon_shape_reshape_toggle_title,
                summaryRes = R.string.icon_shape_reshape_toggle_summary,
                checked = reshape)

        setMultiSelect(
                listener = ShapeChangeListener(this@populateShapeDialog, currentShape, reshape))
    }

    private fun iconShapeDrawable(iconRes: Int?, iconDrawer: IconDrawer, launcherContext: LauncherContext2): Drawable? {
        var drawable: Drawable? = null
        // A null resource (shape 1) yields a null drawable, so that item has no icon.
        if (iconRes != null) {
            drawable = ContextCompat.getDrawable(context, iconRes)
            DrawableCompat.setTint(drawable!!, ContextCompat.getColor(context, R.color.on_background_light))
            // The tinted shape is passed through badgeBitmap with the current icon options.
            drawable = iconDrawer.badgeBitmap(drawable, launcherContext.settings.iconOptions)
        }
        return drawable
    }
}
