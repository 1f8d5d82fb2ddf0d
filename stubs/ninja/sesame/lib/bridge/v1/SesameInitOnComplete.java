// Replacement for the Sesame bridge library's SesameInitOnComplete (ninja.sesame.lib.bridge.v1, not served here).
package ninja.sesame.lib.bridge.v1;

public interface SesameInitOnComplete {
    void onConnect();

    void onDisconnect();
}
