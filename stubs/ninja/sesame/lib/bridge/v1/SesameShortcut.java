// Replacement for the Sesame bridge library's SesameShortcut (ninja.sesame.lib.bridge.v1, not served here):
// the fields the launcher reads off a shortcut that Sesame hands out.
package ninja.sesame.lib.bridge.v1;

import android.net.Uri;

public class SesameShortcut {
    public String id;
    /** "appComponent", "deepLink", "tempDeepLink", "contact", "quickSearch" or "suggestion". */
    public String type;
    public String packageName;
    public String plainLabel;
    /** A flattened ComponentName, or null. */
    public String componentName;
    public Uri iconUri;
    public ShortcutAction[] actions = new ShortcutAction[0];
}
