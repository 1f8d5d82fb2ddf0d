/*
 * Lets a StreamModel's connect call be passed around as a no-argument function value.
 */
package dralalio.launcher.stream

internal class ConnectApiReference(private val streamModel: StreamModel) : () -> Unit {

    override fun invoke() {
        connectAPI()
    }

    fun connectAPI() {
        streamModel.connect()
    }
}
