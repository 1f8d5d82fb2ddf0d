/*
 * A search tile that shows a fixed label and a suggestion icon and hides its subtitle.
 * openMarketSearch builds a market search URI from the query held by the SearchScreen and opens it
 * with UrlOpener.
 */
package app.purchase

import android.net.Uri
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.UrlOpener

class SearchMoreAppsItem(launcher: LauncherRoot, private val queryProvider: SearchScreen) : StatefulItem(launcher, 22, 25769803780L) {
    private val searchLabel = launcher.context.resources.getString(R.string.search_more_apps)
    private val icon = SuggestionDrawable(launcher.context)

    override fun onBind(holder: TileAdapter.TileViewHolder, view: View) {
        openMarketSearch(view)
    }

    fun openMarketSearch(view: View) {
        // Uri.encode escapes the query, so "a b" becomes "a%20b".
        UrlOpener.openUrl(getContext(), "market://search?q=${Uri.encode(queryProvider.getQuery())}", view)
    }

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        // Any holder other than SearchMoreViewHolder fails with IllegalArgumentException.
        require(holder is SearchMoreViewHolder) { "Failed requirement for $holder" }
        holder.titleView.text = searchLabel
        holder.titleView.visibility = View.VISIBLE
        holder.subtitleView.visibility = View.GONE
        holder.iconView.setImageDrawable(icon)
    }
}
