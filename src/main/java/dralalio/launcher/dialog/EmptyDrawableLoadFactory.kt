package dralalio.launcher.dialog

/** Supplies a drawable loader that loads nothing. */
internal object EmptyDrawableLoadFactory : Function0<suspend () -> Any?> {
    /**
     * Each call returns a new loader whose result is always null.
     */
    override operator fun invoke(): suspend () -> Any? = { null }
}
