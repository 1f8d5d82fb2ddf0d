package common

/**
 * A one-line label: line breaks and runs of white space become single spaces, ends trimmed.
 */
fun sanitizeLabel(label: String): String = label.replace(Regex("\\s+"), " ").trim()
