/*
 * Declares a buffered byte reader that is both an Okio Source and an NIO ReadableByteChannel. Its
 * methods search, peek, skip, require and read bytes as byte strings, arrays, numbers and text.
 * TextBody reads whole bodies through this interface.
 */
package app.purchase

import java.io.EOFException
import java.io.InputStream
import java.nio.channels.ReadableByteChannel
import java.nio.charset.Charset
import okio.Buffer
import okio.ByteString
import okio.Options
import okio.Source

interface ByteSource : Source, ReadableByteChannel {
    fun indexOfByteString(bytes: ByteString): Long
    @Throws(EOFException::class)
    fun readByteString(byteCount: Long): ByteString
    fun readByteArray(byteCount: Long): ByteArray
    @Throws(EOFException::class)
    fun readFully(sink: ByteArray?)
    @Throws(EOFException::class)
    fun readFully(sink: Buffer, byteCount: Long)
    /**
     * Line reading comes in two forms, with and without a limit on how many bytes to scan for the
     * line end.
     */
    @Throws(EOFException::class)
    fun readUtf8LineStrict(): String?
    @Throws(EOFException::class)
    fun readUtf8LineStrict(limit: Long): String?
    fun readString(charset: Charset?): String
    fun select(options: Options?): Int
    fun exhausted(): Boolean
    /**
     * require is declared to throw EOFException when the bytes are missing, while request reports
     * the same answer as a Boolean, so code that can handle short input can call request instead.
     */
    @Throws(EOFException::class)
    fun require(byteCount: Long)
    fun request(byteCount: Long): Boolean
    fun readByte(): Byte
    @Throws(EOFException::class)
    fun readShort(): Short
    fun readInt(): Int
    fun readLong(): Long
    @Throws(EOFException::class)
    fun readDecimalLong(): Long
    fun peek(): ByteSource
    fun buffer(): Buffer
    fun getBuffer(): Buffer
    fun inputStream(): InputStream?
    fun skip(byteCount: Long)
    fun indexOfBytes(bytes: ByteString): Long
}
