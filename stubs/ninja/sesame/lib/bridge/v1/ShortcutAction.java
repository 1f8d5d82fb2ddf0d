// Replacement for the Sesame bridge library's ShortcutAction (ninja.sesame.lib.bridge.v1, not served here):
// one action of a Sesame shortcut ("open", "call", "sms", "email", ...) and the Intent that performs it.
package ninja.sesame.lib.bridge.v1;

import android.content.Intent;

public class ShortcutAction {
    public String category;
    public String label;
    public Intent intent;
}
