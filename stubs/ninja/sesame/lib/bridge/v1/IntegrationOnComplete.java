// Replacement for the Sesame bridge library's IntegrationOnComplete (ninja.sesame.lib.bridge.v1, not served here).
package ninja.sesame.lib.bridge.v1;

public interface IntegrationOnComplete {
    void onComplete(boolean success);
}
