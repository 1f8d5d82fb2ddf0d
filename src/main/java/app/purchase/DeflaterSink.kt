/*
 * Compresses bytes written to it with a java.util.zip.Deflater and puts the output into the buffer
 * of a wrapped BufferedSink. write feeds each source segment to the deflater, and deflate drains
 * the compressed bytes. flush sync-flushes the deflater before flushing the wrapped sink. close
 * finishes the stream, ends the deflater and closes the sink, then rethrows only the first
 * failure.
 */
package app.purchase

import java.util.zip.Deflater
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement

class DeflaterSink(private val sink: BufferedSink, private val deflater: Deflater) : Sink {
    private var closed = false

    constructor(sink: Sink, deflater: Deflater) : this(Okio.buffer(sink), deflater) {}

    @IgnoreJRERequirement
    private fun deflate(syncFlush: Boolean) {
        val buffer: Buffer = sink.buffer
        while (true) {
            val segment: Segment = buffer.writableSegment(1)
            val deflated = if (syncFlush) {
                // The length 8192 minus limit is the free room in the segment's array, and output
                // is written straight after limit; SYNC_FLUSH makes all pending output come out
                // now.
                deflater.deflate(segment.data, segment.limit, 8192 - segment.limit, Deflater.SYNC_FLUSH)
            } else {
                deflater.deflate(segment.data, segment.limit, 8192 - segment.limit)
            }
            if (deflated > 0) {
                segment.limit += deflated
                buffer.size += deflated.toLong()
                sink.emitCompleteSegments()
            } else if (deflater.needsInput()) {
                // A tail segment that stayed empty is unlinked and returned to the pool, so the
                // buffer holds no empty segment.
                if (segment.pos == segment.limit) {
                    buffer.head = segment.pop()
                    SegmentPool.recycle(segment)
                }
                return
            }
        }
    }

    override fun write(source: Buffer, byteCount: Long) {
        Util.checkOffsetAndCount(source.size, 0, byteCount)
        var remaining = byteCount
        while (remaining > 0) {
            val head: Segment = source.head
            // Input is capped at the bytes left in the head segment, so a large write takes one
            // pass per segment.
            val toDeflate: Int = Math.min(remaining, (head.limit - head.pos).toLong()).toInt()
            deflater.setInput(head.data, head.pos, toDeflate)
            deflate(false)
            source.size -= toDeflate.toLong()
            head.pos += toDeflate
            remaining -= toDeflate.toLong()
            if (head.pos == head.limit) {
                source.head = head.pop()
                SegmentPool.recycle(head)
            }
        }
    }

    fun finishDeflate() {
        deflater.finish()
        deflate(false)
    }

    override fun flush() {
        deflate(true)
        sink.flush()
    }

    override fun timeout(): Timeout {
        return sink.timeout()
    }

    override fun close() {
        if (closed) return
        var thrown: Throwable? = null
        try {
            // Each step runs even if an earlier one threw, so the deflater is ended and the sink
            // is closed.
            finishDeflate()
        } catch (e: Throwable) {
            thrown = e
        }
        try {
            deflater.end()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }
        try {
            sink.close()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }
        closed = true
        if (thrown != null) throw thrown
    }

    override fun toString(): String {
        return "DeflaterSink($sink)"
    }
}
