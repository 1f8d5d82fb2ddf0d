/*
 * Abstract integer source whose companion is itself a Strategy, forwarding to the instance read
 * from DefaultValueProvider.INSTANCE.
 */
package app.purchase

abstract class Strategy {

  abstract val value: Int

  companion object DefaultStrategy : Strategy() {
    private val INSTANCE: Strategy =
        DefaultValueProvider.INSTANCE.value

    override val value: Int
      get() = INSTANCE.value
  }
}
