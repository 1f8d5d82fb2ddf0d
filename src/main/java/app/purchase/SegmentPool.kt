package app.purchase

import java.util.concurrent.atomic.AtomicReference

internal object SegmentPool {
    /**
     * This cap applies to each bucket. The head segment's byteCount holds the bucket's running
     * total.
     */
    private val MAX_SIZE_BYTES = 64 * 1024 // 64 KiB.

    /** Marks a bucket as held by another thread. */
    private val EMPTY_SEGMENT = Segment(
            byteArrayOf(),
            pos = 0,
            byteCount = 0,
            shared = false,
            owner = false
    )

    /**
     * Number of buckets, a power of two so that a thread id can be masked into a bucket index.
     */
    private val HASH_BUCKET_COUNT =
            Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)

    private val hashBuckets = Array(HASH_BUCKET_COUNT, {AtomicReference<Segment?>(null)})

    /**
     * Returns a new segment. In most cases this segment will be taken from the pool, but if the
     * pool is exhausted or held by another thread a new segment will be allocated.
     */
    @JvmStatic
    fun take(): Segment {
        val bucket = bucket

        // Swapping in EMPTY_SEGMENT claims the bucket, so every branch below must put a real value
        // back.
        val first = bucket.getAndSet(EMPTY_SEGMENT)

        when {
            // Someone else is holding this stack
            first === EMPTY_SEGMENT -> {
                return Segment()
            }
            // The stack is empty.
            first == null -> {
                bucket.set(null)
                return Segment()
            }
            // We own this stack
            else -> {
                bucket.set(first.next)
                first.next = null
                // byteCount held the pool total and is cleared before the segment is handed out.
                first.byteCount = 0
                return first
            }
        }
    }

    /**
     * Returns [segment] to the pool, or does nothing if the pool is at its capacity.

     * [segment] must have no next segment.
     */
    @JvmStatic
    fun recycle(segment: Segment) {
        if (!(segment.next == null && segment.prev == null)) throw IllegalArgumentException("Failed requirement.".toString())
        if (segment.shared) return // This segment cannot be recycled.
        val bucket = bucket

        val first = bucket.get()
        if (first === EMPTY_SEGMENT) return // Someone else is holding this stack.

        val byteCount = first?.byteCount ?: 0
        if (byteCount >= MAX_SIZE_BYTES) return // Pool is full.

        segment.next = first
        segment.pos = 0
        // Each segment counts as 8192 bytes, so a bucket holds at most 8 segments: 0, 8192, …,
        // 57344 before the 64 KiB cap.
        segment.byteCount = byteCount + 8192

        // Another thread changed the bucket meanwhile; the segment is dropped.
        if (!bucket.compareAndSet(first, segment)) segment.next = null
    }

    private val bucket
        get() = hashBuckets[((Thread.currentThread().id and (HASH_BUCKET_COUNT - 1L)).toInt())]
}
