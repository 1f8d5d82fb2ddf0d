/*
 * Reads the current user's identity from notification extras as a compat Person, or null when the
 * extras lack it.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.os.Bundle
import androidx.core.app.Person
import dralalio.launcher.util.SdkVersionFlags

internal class SelfPersonProvider(
    private val extras: Bundle,
) : () -> Person? {

    override fun invoke(): Person? {
        // From API 28 the stored platform Person is converted; below that, only the self display
        // name exists, so a Person with just that name is built.
        return if (SdkVersionFlags.isAtLeastApi28) {
            extras
                .getParcelable<android.app.Person>(Notification.EXTRA_MESSAGING_PERSON)
                ?.let {
                    Person.fromAndroidPerson(it)
                }
        } else {
            extras.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)?.let {
                Person.Builder()
                    .setName(it)
                    .build()
            }
        }
    }
}
