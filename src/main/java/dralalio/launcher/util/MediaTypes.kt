/*
 * Holds a JSON UTF-8 content type for OkHttp, parsed once.
 */
package dralalio.launcher.util

import okhttp3.MediaType.Companion.toMediaType

object MediaTypes {

    val jsonMediaType = "application/json; charset=utf-8".toMediaType()
}
