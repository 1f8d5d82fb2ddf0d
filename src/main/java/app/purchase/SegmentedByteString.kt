/*
 * Presents bytes spread over several arrays as one ByteString without copying them in. In
 * directory, the first segments.size entries hold each segment's cumulative end offset, and the
 * next segments.size entries hold where its slice starts inside its own array. Byte access,
 * comparisons, hashing, digests and buffer writes walk that table segment by segment. Text forms
 * and lowercasing first copy everything into one array through joinSegments.
 */
package app.purchase

import java.security.MessageDigest
import kotlin.math.min

/**
 * Example: a 3-byte slice starting at index 2 of the first array and a 4-byte slice at index 0 of
 * the second give directory [3, 7, 2, 0] and size 7.
 */
class SegmentedByteString(
    @Transient val segments: Array<ByteArray>,
    @Transient val directory: IntArray
) : ByteString(ByteString.EMPTY.data) {
    private fun asByteString(): ByteString {
        return ByteString(joinSegments())
    }

    override fun utf8(): String {
        return asByteString().utf8()
    }

    override fun getByte(pos: Int): Byte {
        // The total length comes from the last end offset, and one byte at pos is bounds-checked
        // against it.
        checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1L)
        val s = SegmentLookup.segment(this, pos)
        val segmentOffset = if (s == 0) 0 else directory[s - 1]
        val segmentPos = directory[segments.size + s]
        // For pos 5 in the example, segment 1 has offset 3 and start 0, so this reads
        // segments[1][2].
        return segments[s][pos - segmentOffset + segmentPos]
    }

    override fun getSize(): Int {
        return directory[segments.size - 1]
    }

    override fun toByteArray(): ByteArray {
        return joinSegments()
    }

    override fun base64(): String {
        return asByteString().base64()
    }

    override fun toString(): String {
        return asByteString().toString()
    }

    fun joinSegments(): ByteArray {
        val result = ByteArray(size)
        val segmentCount = segments.size
        var s = 0
        var segmentOffset = 0
        var resultPos = 0
        while (s < segmentCount) {
            val segmentPos = directory[segmentCount + s]
            val nextSegmentOffset = directory[s]
            val segment = segments[s]
            // Each slice's length is its end offset minus the previous one, and slices are copied
            // back to back; in the example, 3 bytes then 4 fill a 7-byte array.
            val byteCount = nextSegmentOffset - segmentOffset
            ArrayUtils.copyInto(segment, result, resultPos, segmentPos, segmentPos + byteCount)
            resultPos += byteCount
            s++
            segmentOffset = nextSegmentOffset
        }
        return result
    }

    override fun rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean {
        // Out-of-range arguments give false instead of throwing.
        if (offset < 0 || offset > size - byteCount || otherOffset < 0 || otherOffset > other.size - byteCount) {
            return false
        }
        var s = SegmentLookup.segment(this, offset)
        val limit = offset + byteCount
        var o = offset
        var oo = otherOffset
        while (o < limit) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            // Each pass compares only up to the end of the current segment or the limit, whichever
            // comes first; for offset 1 and byteCount 4 in the example, it compares 2 bytes from
            // segment 0, then 2 from segment 1.
            val boundedLimit = min(limit, segmentOffset + segmentSize)
            val count = boundedLimit - o
            if (!arrayRangeEquals(
                    segments[s], segmentPos + (o - segmentOffset), other, oo, count
                )
            ) {
                return false
            }
            oo += count
            o += count
            s++
        }
        return true
    }

    override fun digest(algorithm: String): ByteString {
        // Each slice goes straight into the digest in order, so no joined copy is built.
        val digest = MessageDigest.getInstance(algorithm)
        val segmentCount = segments.size
        var s = 0
        var segmentOffset = 0
        while (s < segmentCount) {
            val segmentPos = directory[segmentCount + s]
            val nextSegmentOffset = directory[s]
            digest.update(segments[s], segmentPos, nextSegmentOffset - segmentOffset)
            s++
            segmentOffset = nextSegmentOffset
        }
        return ByteString(digest.digest())
    }

    override fun toAsciiLowercase(): ByteString {
        return asByteString().toAsciiLowercase()
    }

    override fun equals(other: Any?): Boolean {
        // Strings of different sizes fail before any byte is compared.
        return if (other === this) {
            true
        } else if (other is ByteString && other.size == size && regionMatches(
                0,
                other,
                0,
                size
            )
        ) {
            true
        } else {
            false
        }
    }

    override fun regionMatches(
        offset: Int,
        other: ByteString,
        otherOffset: Int,
        byteCount: Int
    ): Boolean {
        // Only this side's range is checked here; the other string's bounds are left to its
        // rangeEquals, which each pass calls.
        if (offset < 0 || offset > size - byteCount) {
            return false
        }
        var s = SegmentLookup.segment(this, offset)
        val limit = offset + byteCount
        var o = offset
        var oo = otherOffset
        while (o < limit) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            val boundedLimit = min(limit, segmentOffset + segmentSize)
            val count = boundedLimit - o
            if (!other.rangeEquals(
                    oo, segments[s], segmentPos + (o - segmentOffset), count
                )
            ) {
                return false
            }
            oo += count
            o += count
            s++
        }
        return true
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, with 0 meaning not yet computed; the
        // loop runs a multiply-by-31 hash over the bytes in order across all slices.
        var result = hashCode
        if (result == 0) {
            val segmentCount = segments.size
            var s = 0
            result = 1
            var segmentOffset = 0
            while (s < segmentCount) {
                var segmentPos = directory[segmentCount + s]
                val nextSegmentOffset = directory[s]
                val segment = segments[s]
                val segmentLimit = nextSegmentOffset - segmentOffset + segmentPos
                while (segmentPos < segmentLimit) {
                    result = result * 31 + segment[segmentPos]
                    segmentPos++
                }
                s++
                segmentOffset = nextSegmentOffset
            }
            hashCode = result
        }
        return result
    }

    override fun writeTo(buffer: Buffer, offset: Int, byteCount: Int) {
        val limit = byteCount + offset
        var s = SegmentLookup.segment(this, offset)
        var pos = offset
        while (pos < limit) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            val count = min(limit, segmentSize + segmentOffset) - pos
            val start = segmentPos + (pos - segmentOffset)

            // Shares the segment's bytes instead of copying them.
            val segment = Segment(segments[s], start, start + count, true, false)
            // Buffer segments form a circular list: an empty buffer gets a single segment linked
            // to itself, otherwise the new one is pushed after head.prev, the tail.
            if (buffer.head == null) {
                segment.prev = segment
                segment.next = segment.prev
                buffer.head = segment.next
            } else {
                buffer.head!!.prev!!.push(segment)
            }
            pos += count
            s++
        }
        // The buffer's size grows once by the whole byteCount after all slices are linked.
        buffer.size = buffer.size + byteCount
    }
}
