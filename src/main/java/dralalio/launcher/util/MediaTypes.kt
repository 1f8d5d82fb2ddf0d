package dralalio.launcher.util

import app.purchase.WXBuRbeyG1

object MediaTypes {

    /**
     * JSON content type with an explicit UTF-8 charset, built once and shared.
     */
    val jsonMediaType = WXBuRbeyG1.V75uRk7gfVfAUeFRp.p0rFWOjWEkL("application/json; charset=utf-8")
}
