package dralalio.launcher.util

/** The SDK level flags, under the name callers use. */
typealias BuildFlags = SdkVersionFlags
