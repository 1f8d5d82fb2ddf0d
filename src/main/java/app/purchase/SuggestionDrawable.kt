package app.purchase

import android.content.Context
import android.graphics.drawable.DrawableWrapper
import dralalio.launcher.R

/**
 * The icon of a search suggestion row: the search glyph.
 */
class SuggestionDrawable(context: Context) : DrawableWrapper(context.getDrawable(R.drawable.ic_search_24dp))
