/*
 * Wraps a nullable font file; being a data class, its equality compares only that file.
 */
package dralalio.launcher.text

import java.io.File

data class FontHistoryOption(val file: File?) : NonInstantiable() {

}
