package dralalio.launcher.text

/** Item id type of the font choice sheet. */
sealed class NonInstantiable
