/*
 * A Sink whose value is always zero and whose refresh does nothing.
 */
package app.purchase

object NoOpSink : Sink {
    private val DEFAULT_VALUE = 0

    override val value: Int
        get() = DEFAULT_VALUE

    override fun refresh() {
        // no op
    }
}
