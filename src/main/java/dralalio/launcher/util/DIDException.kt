package dralalio.launcher.util

/**
 * A purchase token that was issued for another device.
 */
class DIDException : Exception("Device id does not match.")
