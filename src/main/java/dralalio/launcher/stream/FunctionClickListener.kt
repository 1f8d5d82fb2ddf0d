/*
 * Adapts a Kotlin function to Android's View.OnClickListener by forwarding each click.
 */
package dralalio.launcher.stream

import android.view.View

internal class FunctionClickListener(private val handler: (View) -> Unit) : View.OnClickListener {

    override fun onClick(v: View) {
        handler(v)
    }
}
