package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import app.purchase.PurchaseModel
import app.purchase.PurchaseView
import app.purchase.awaitLaidOut
import dralalio.launcher.ui.BaseActivity

abstract class PurchaseBackground(
	private val host: PurchaseView,
	layoutId: Int
) {

	protected val activity: BaseActivity = host.ui
	protected val model: PurchaseModel = host.uiHelper.getBillingRepository()
	protected val container: ViewGroup = host.container
	/**
	 * With attachToRoot false, inflate returns the new view itself, sized by the container's
	 * layout params; it joins the container during construction.
	 */
	protected val view: ViewGroup = (activity.layoutInflater.inflate(layoutId, container, false) as ViewGroup).also {
		container.addView(it)
	}

	open suspend fun detachView() {
		container.removeView(view)
	}

	protected open suspend fun onAttachSuspend() { }

	open suspend fun onAttach() {
		onAttachSuspend()
	}

	/**
	 * Builds the page once it is laid out: [onAttach], then the entrance animation.
	 */
	open suspend fun create() {
		onAttach()
		startAnimation()
	}

	/** The page's entrance; returns once it has finished. */
	open suspend fun startAnimation() { }

	/** The page's exit; the view leaves the container once it has finished. */
	open suspend fun destroyAndWaitForAnimation() {
		detachView()
	}

	suspend fun onDestroySuspend() {
		destroyAndWaitForAnimation()
	}

	open fun onVisibilityChanged(visibility: Int) { }

	open fun onStart() { }

	open fun onPause() { }

	/**
	 * onAttach runs only after awaitLaidOut returns.
	 */
	suspend fun onCreateSuspend() {
		view.awaitLaidOut()
		create()
	}

}
