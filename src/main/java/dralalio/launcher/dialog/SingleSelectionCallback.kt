/*
 * Passes the single selected item to the listener. require throws IllegalArgumentException unless
 * exactly one item is selected.
 */
package dralalio.launcher.dialog

internal class SingleSelectionCallback(private val listener: ((Any?) -> Unit)?) :
    (Collection<Any?>) -> Unit {

    override operator fun invoke(selection: Collection<Any?>) {
        require(selection.size == 1)
        listener?.invoke(selection.first())
    }
}
