/*
 * Wraps an integer font type; being a data class, its equality compares only that number.
 */
package dralalio.launcher.text

data class StandardFontOption(val fontType: Int) : NonInstantiable() {

}
