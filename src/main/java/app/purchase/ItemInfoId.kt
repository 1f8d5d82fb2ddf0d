package app.purchase

class ItemInfoId(val id: Int, val type: Int) {

    // id in the low 16 bits, type in the high 16 bits
    val packed: Int
        get() = id + (type shl 16)

    // Checks that id is set and that id and type each fit in 16 bits.
    fun validated(): ItemInfoId {
        check(id != 0) { "ItemInfo id is 0" }
        check((id ushr 16) == 0) { "ItemInfo id exceeds bit range" }
        check((type ushr 16) == 0) { "ItemInfo type exceeds bit range" }
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ItemInfoId

        if (id != other.id) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Equal ids and types always give equal packed values, so this agrees with equals.
     */
    override fun hashCode(): Int = packed
    override fun toString(): String = "$id|$type"

    companion object {
        /**
         * Inverse of packed for values that pass validated; ushr keeps type unsigned, e.g. 131077
         * gives id 5, type 2.
         */
        fun fromPacked(packed: Int): ItemInfoId = ItemInfoId(id = packed and 0xffff, type = packed ushr 16)
    }
}
