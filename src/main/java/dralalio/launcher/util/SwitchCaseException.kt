/*
 * Unchecked exception for an unexpected case label. An enum becomes its ordinal text, so an enum
 * at ordinal 2 gives "case 2", and a null label gives "case null".
 */
package dralalio.launcher.util

class SwitchCaseException constructor(private val caseLabel: String?) : RuntimeException() {
    constructor(e: Enum<*>?) : this(e?.ordinal)
    constructor(integer: Int?) : this(integer?.toString())

    override val message: String
        get() = "switch default type error: case $caseLabel"
}
