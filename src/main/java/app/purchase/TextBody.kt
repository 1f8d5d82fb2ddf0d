/*
 * A text body read from a ByteSource. The companion wraps raw bytes or an existing source, and
 * string() decodes the whole source with a charset taken from the media type.
 */
package app.purchase

import java.io.Closeable
import java.nio.charset.Charset

abstract class TextBody : Closeable {
    companion object {
        fun create(bytes: ByteArray, contentType: MediaType? = null): TextBody {
            val buffer = Buffer().apply { write(bytes) }
            return createFromSource(buffer, contentType, bytes.size.toLong())
        }

        fun createFromSource(
                source: ByteSource,
                contentType: MediaType?,
                contentLength: Long
        ): TextBody = TextBodyFromSource(source, contentType, contentLength)
    }

    abstract fun source(): ByteSource
    abstract fun contentType(): MediaType?
    abstract fun contentLength(): Long
    /**
     * With no content type the result is UTF-8; otherwise UTF-8 is passed to charset as its
     * fallback.
     */
    private val charset: Charset
        get() = contentType()?.charset(Encodings.UTF_8) ?: Encodings.UTF_8

    override fun close() = source().closeQuietly()

    /**
     * use closes the source after the read, also when reading throws.
     */
    fun string(): String = source().use { it.readString(it.bomAwareCharset(charset)) }
}
