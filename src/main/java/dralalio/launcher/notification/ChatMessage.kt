/*
 * Holds one chat message from a messaging-style notification (text, timestamp, sender) plus an
 * optional data attachment, and rebuilds lists of them from the Bundle arrays a notification
 * carries. fromBundles filters the array down to Bundles and hands each one to fromBundle.
 * fromBundle reads the sender differently by API level and attaches a type and URI only when a
 * feature flag allows. hasImageData and loadImage then let a caller show image attachments.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.Person
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import dralalio.launcher.util.SdkVersionFlags
import app.purchase.FeatureFlags
import java.io.IOException

class ChatMessage(
        val text: CharSequence?,
        private val timestamp: Long,
        val sender: androidx.core.app.Person?
) {
    /**
     * The attachment's MIME type and URI stay null until setData is called, and both must be
     * non-null for hasImageData to be true.
     */
    private var dataType: String? = null
    private var dataUri: Uri? = null

    /**
     * Overwrites both attachment fields, nulls included, and returns the same instance so the call
     * can be chained right after construction.
     */
    fun setData(type: String?, uri: Uri?): ChatMessage {
        dataType = type
        dataUri = uri
        return this
    }

    /**
     * Falls back to the sender's name when its key is null; null when there is no sender.
     */
    val senderName: CharSequence?
        get() = if (sender == null) {
            null
        } else if (sender.key == null) {
            sender.name
        } else {
            sender.key
        }

    /**
     * True only when a URI is set and the MIME type begins with image/, for example image/png; a
     * URI without a type gives false.
     */
    val hasImageData: Boolean
        get() = dataUri != null && dataType != null && dataType!!.startsWith("image/")

    /**
     * Returns null when there is no URI, or when loading throws IOException or SecurityException,
     * for example on a revoked content URI permission. The application context is passed on
     * instead of the given context.
     */
    fun loadImage(context: Context): Drawable? {
        val uri = dataUri
        try {
            return if (uri != null) {
                CallbackOwner.loadScaledDrawable(uri, context.applicationContext)
            } else null
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        return null
    }

    override fun toString(): String {
        return "AAL53xy6dtcgdkQFfw(OQLy2A=" + text + ", OQ7nyQ6pcvk/=" + timestamp + ", PgLkyBiv=" + sender + ')'
    }

    companion object {
        /**
         * Keeps the input order and silently drops entries that are not Bundles or that fromBundle
         * rejects; an empty array gives an empty list.
         */
        fun fromBundles(bundles: Array<Parcelable?>): MutableList<ChatMessage> {
            val output: MutableList<ChatMessage> = ArrayList(bundles.size)
            for (parcelable in bundles) {
                if (parcelable !is Bundle) {
                    continue
                }
                val message = fromBundle(parcelable)
                if (message != null) {
                    output.add(message)
                }
            }
            return output
        }

        /**
         * Returns null when text or time is missing, or when a value has an unexpected type and a
         * ClassCastException is thrown.
         */
        private fun fromBundle(bun: Bundle): ChatMessage? {
            try {
                if (bun.containsKey("text") && bun.containsKey("time")) {
                    val sender: androidx.core.app.Person?
                    if (SdkVersionFlags.isAtLeastApi28) {
                        val person = bun.getParcelable<Person>("sender_person")
                        sender = if (person != null) androidx.core.app.Person.fromAndroidPerson(person) else null
                    } else {
                        val senderString = bun.getCharSequence("sender")
                        sender = if (senderString != null) {
                            val builder = androidx.core.app.Person.Builder()
                            builder.setName(senderString)
                            builder.build()
                        } else {
                            null
                        }
                    }
                    val message = ChatMessage(
                            bun.getCharSequence("text"),
                            bun.getLong("time"),
                            sender
                    )
                    // Attempt to extract a data attachment
                    if (FeatureFlags.supportsMessageData()) {
                        // The type and uri keys must both be present; either one alone leaves the
                        // message without an attachment.
                        if (bun.containsKey("type") && bun.containsKey("uri")) {
                            message.setData(bun.getString("type"), bun.getParcelable("uri"))
                        }
                    }
                    return message
                }
            } catch (e: ClassCastException) {
                // Maybe the bundle is malformed? Fall back
            }
            return null
        }
    }
}
