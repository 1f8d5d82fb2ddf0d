// Replacement for the Sesame bridge library's SuggestOnComplete (ninja.sesame.lib.bridge.v1, not served here).
package ninja.sesame.lib.bridge.v1;

public interface SuggestOnComplete {
    void onComplete(SearchResults results);
}
