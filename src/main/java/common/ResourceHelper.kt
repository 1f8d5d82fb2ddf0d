package common

/** The resource helpers, under the name callers in this package use. */
typealias ResourceHelper = app.purchase.ResourceHelper

/** The size of the dimension [id] in pixels. */
fun android.content.Context.getDimensionPx(id: Int): Float = resources.getDimension(id)

/** The colour the current theme gives to the attribute [attr]. */
fun android.content.Context.resolveColorAttr(attr: Int): Int = app.purchase.ThemeUtils.resolveColor(this, attr)
