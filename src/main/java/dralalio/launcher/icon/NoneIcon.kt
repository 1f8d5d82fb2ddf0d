package dralalio.launcher.icon

/** Singleton icon source that stands for "no icon". */
object NoneIcon : IconSource() {
    private const val NONE_NAME = "~none~"

    /**
     * The label is fixed, so every reference to NoneIcon reports the same text.
     */
    override val label = NONE_NAME
}
