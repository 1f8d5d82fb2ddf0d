// Replacement for the Sesame bridge library's SearchResults (ninja.sesame.lib.bridge.v1, not served here):
// the results of one search; suggestions arrive later on the same object.
package ninja.sesame.lib.bridge.v1;

import java.util.ArrayList;
import java.util.List;

public class SearchResults {
    /** The number of the search that produced these results. */
    public int iter;
    public String queryTerm;
    public final List<SesameShortcut> appResults = new ArrayList<>();
    public final List<SesameShortcut> shortcutResults = new ArrayList<>();
    public final List<SesameShortcut> quickSearchResults = new ArrayList<>();
    public final List<SesameShortcut> suggestions = new ArrayList<>();
}
