package dralalio.launcher.dialog

class CallbackOwner(
	private val handler: (CallbackOwner, DialogHost) -> DialogController<out SelectionItem>
) : SelectionItem() {

	/**
	 * Each bind runs the handler again, passing this item and the given host.
	 */
	override fun bind(host: DialogHost): DialogController<out SelectionItem> {
		return handler(this, host)
	}
}

/**
 * The lambda-bound dialog model under the name its callers use.
 */
typealias DelegatingAction = CallbackOwner
