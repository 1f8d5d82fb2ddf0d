package app.purchase

/** Number Parsing utilities. */
open class NumberParser : ParserBase() {
    companion object {
        /** Parses an integer value in radix 10 from a [String]  */
        @JvmStatic
        fun parseInt(s: String): Int? = parseIntRadix(s, 10)

        /** Parses a long value in radix 10 from a [String]  */
        @JvmStatic
        fun parseLong(s: String): Long? = parseLongRadix(s, 10)

        /** Parses an integer value in the given radix from a [String]  */
        @JvmStatic
        fun parseIntRadix(s: String, radix: Int): Int? {
            RadixUtil.checkRadix(radix)
            val len = s.length
            // Empty input, a lone sign, or any character that is not a digit in the radix gives
            // null rather than an exception.
            if (len == 0) return null
            var result = 0
            var i = 0
            val first = s[0]

            // The accumulator is never allowed below this value. Negative input gets
            // Int.MIN_VALUE, whose magnitude is one larger than Int.MAX_VALUE.
            var limit = -Int.MAX_VALUE
            var isNegative = false
            when {
                first < '0' -> { // Possible leading "+" or "-"
                    if (len == 1) return null
                    if (first == '-') {
                        i++
                        isNegative = true
                        limit = Int.MIN_VALUE
                    } else {
                        if (first != '+') {
                            return null
                        }
                        i++
                    }
                }
            }
            // Accumulating negatively avoids surprises near INT_MAX.
            val limitForMaxRadix = -Int.MAX_VALUE / 36
            // Starts with the bound for radix 36, the largest, and narrows it to limit / radix
            // only once it is crossed.
            var minValue = limitForMaxRadix

            while (i < len) {
                val digit = DigitUtil.digitOf(s[i], radix)
                if (digit < 0) return null

                when {
                    result < minValue -> {
                        // The bound is narrowed to the actual radix only once
                        if (minValue != limitForMaxRadix) {
                            return null
                        }
                        minValue = limit / radix
                        if (result < minValue) {
                            return null
                        }
                    }
                }
                val next = result * radix

                when {
                    // This rejects a value that would pass the limit after the digit is
                    // subtracted. In radix 10, "2147483648" reaches next = -2147483640 with digit
                    // 8, which is below -2147483647 + 8, so it returns null. "-2147483648" passes,
                    // because its limit is Int.MIN_VALUE.
                    next < limit + digit -> return null
                }
                result = next - digit

                i++
            }
            // Result is zero or negative. Negating is always in range because a positive input's
            // limit is -Int.MAX_VALUE.
            return if (isNegative) {
                result
            } else {
                -result
            }
        }

        /** Parses a long value in the given radix from a [String]  */
        @JvmStatic
        fun parseLongRadix(s: String, radix: Int): Long? {
            // Same algorithm as parseIntRadix, using Long bounds.
            RadixUtil.checkRadix(radix)
            val length = s.length
            if (length == 0) return null
            var i = 0
            var result = 0L

            val first = s[0]
            var isNegative = false

            var min = -Long.MAX_VALUE
            if (first < '0') { // Possible leading "+" or "-"
                if (length == 1) {
                    return null
                }
                if (first == '-') {
                    min = Long.MIN_VALUE
                    isNegative = true
                } else {
                    when {
                        first != '+' -> {
                            return null
                        }
                    }
                }
                i++
            }

            // Accumulating negatively avoids surprises near LONG_MAX.
            val limitForMaxRadix = -Long.MAX_VALUE / 36
            var minValue = limitForMaxRadix
            while (i < length) {
                val digit = DigitUtil.digitOf(s[i], radix)
                if (digit < 0) return null
                when {
                    result < minValue -> {
                        // The bound is narrowed to the actual radix only once
                        if (minValue != limitForMaxRadix) {
                            return null
                        }
                        minValue = min / radix
                        if (result < minValue) {
                            return null
                        }
                    }
                }
                val next = result * radix

                when {
                    next < min + digit -> return null
                }
                result = next - digit

                i++
            }
            return if (isNegative) {
                result
            } else -result
        }
    }
}
