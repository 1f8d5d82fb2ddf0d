/*
 * Runs the pro purchase screen. A PurchaseUiHelper reports view states through onViewStateChanged,
 * and the activity turns each state into a full-screen background, chosen by lock state, plus a
 * sheet chosen by the state itself. Each change runs as a coroutine under a mutex, so one change
 * finishes, including the old sheet's exit animation, before the next begins. States are ignored
 * until a delayed coroutine started in onStart sets ready and asks the helper to update the view.
 * waitToClose lets callers suspend until the latest change job ends.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import app.purchase.ConnectingHandler
import app.purchase.PurchaseErrorHandler
import app.purchase.ExpiredHandler
import app.purchase.NoNetworkPage
import app.purchase.PlansHandler
import app.purchase.ProcessingHandler
import app.purchase.PurchaseSheet
import app.purchase.PurchaseUiHelper
import app.purchase.PurchaseUiHelper.PurchaseListener
import app.purchase.PurchaseUiHelper.PurchaseViewState
import app.purchase.PurchaseView
import app.purchase.PurchasedHandler
import app.purchase.ThemingManager

import dralalio.launcher.R
import dralalio.launcher.dialog.ScreenKind
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LazyView
import dralalio.launcher.util.RootViewLookup
import dralalio.launcher.util.SdkVersionFlags

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PurchaseProActivity : ImmersiveLauncherActivity(), PurchaseListener, PurchaseView {
  /**
   * Holds only the most recently launched change, so waitToClose joins that one and not any
   * earlier job still waiting on the mutex.
   */
  private var purchaseJob: Job? = null
  private val rootView by LazyView<ViewGroup>(RootViewLookup(this), R.id.root_view)
  override lateinit var uiHelper: PurchaseUiHelper

  override val container: ViewGroup
    get() = rootView

  override val priority
    get() = ScreenKind.PRO

  /**
   * Stays false until 800 ms after onStart, and state reports that arrive before then are dropped,
   * not queued.
   */
  private var ready = false

  private var viewState = PurchaseViewState.NONE
  private var background: PurchaseBackground? = null
  /**
   * Starts at NONE, which getLockState never returns, so the first accepted state always builds a
   * background.
   */
  private var lockState = LockState.NONE

  private var sheet: PurchaseSheet? = null
  /**
   * Serializes changes so that two states never tear down or build the background and sheet at the
   * same time.
   */
  private val mutex = Mutex()

  override fun onVisibilityChanged(visibility: Int) {
    background?.onVisibilityChanged(visibility)
  }

  override fun onViewStateChanged(state: PurchaseViewState) {
    val message = "onViewStateChanged: $state"

    if (!ready) return

    purchaseJob = launch {
      mutex.withLock {
        // A repeated state does nothing, and the current sheet and background are left as they
        // are.
        if (viewState != state) {
          viewState = state
          sheet?.destroyAndWaitForAnimation()

          val newLockState = state.getLockState()
          // The background is rebuilt only when moving between locked and unlocked. For example,
          // going from BUYING to VERIFICATION_FAILED keeps the locked background and swaps only
          // the sheet.
          if (lockState != newLockState) {
            lockState = newLockState

            // The old background is paused and destroyed before its replacement is created and
            // started.
            background?.onPause()
            background?.onDestroySuspend()

            background = when (lockState) {
              LockState.NONE -> null
              LockState.LOCKED ->
                if (uiHelper.shouldShowNewProLockedBackground())
                  ProLockedBackground(this@PurchaseProActivity)
                else
                  ProLockedBackgroundOld(this@PurchaseProActivity)
              LockState.UNLOCKED -> ProUnlockedBackground(this@PurchaseProActivity, uiHelper)
            }
            background?.onCreateSuspend()
            background?.onStart()
          }

          // For NONE this yields null, so no sheet is shown.
          sheet = state.createSheet()
        }
      }

      // runs after the lock has been released
      sheet?.onSheetDismissed()
    }
  }

  override suspend fun waitToClose() {
    purchaseJob?.join()
  }

  override suspend fun awaitNetwork() {
    // Suspends on the verifier's network wait on the IO dispatcher rather than the main thread.
    withContext(Dispatchers.IO) { uiHelper.verifier.awaitNetwork() }
  }

  /**
   * Only SHOW_PRO_UNLOCKED maps to UNLOCKED, so NONE is never produced here and exists only as the
   * starting value.
   */
  private fun PurchaseViewState.getLockState(): LockState {
    return when(this) {
      PurchaseViewState.SHOW_PRO_UNLOCKED ->  LockState.UNLOCKED
      else -> LockState.LOCKED
    }
  }

  /**
   * The plan states show the plans sheet over the locked background.
   */
  private fun PurchaseViewState.createSheet(): PurchaseSheet? {
    return when(this) {
      PurchaseViewState.BILLING_CLIENT_NOT_READY -> ConnectingHandler(this@PurchaseProActivity)
      PurchaseViewState.BUYING,
      PurchaseViewState.VERIFICATION_RUNNING -> ProcessingHandler(this@PurchaseProActivity)
      PurchaseViewState.VERIFICATION_FAILED -> PurchaseErrorHandler(this@PurchaseProActivity)
      PurchaseViewState.WAITING_FOR_CONNECTION -> NoNetworkPage(this@PurchaseProActivity)
      PurchaseViewState.SHOW_RESUBSCRIBE -> ExpiredHandler(this@PurchaseProActivity)
      PurchaseViewState.SHOW_PRO_UNLOCKED -> PurchasedHandler(this@PurchaseProActivity)
      PurchaseViewState.VIEW_SUB_MONTHLY_OR_YEARLY,
      PurchaseViewState.VIEW_SUB_ONLY_YEARLY,
      PurchaseViewState.VIEW_BUY_SUB_AND_IAP,
      PurchaseViewState.VIEW_ALL_PLANS -> PlansHandler(this@PurchaseProActivity, this)
      PurchaseViewState.NONE -> null
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setTheme(component.themeProvider.settingsTheme)
    setContentView(R.layout.purchase_activity_base)

    uiHelper = PurchaseUiHelper(component, this, this)
  }

  override fun onStart() {
    super.onStart()

    // Once ready is set, later starts skip this delay, and updateView runs right after ready flips
    // so the current state gets shown.
    if (!ready) launch {
      delay(800)
      ready = true
      uiHelper.updateView()
    }

    // Restarts the background that onStop paused.
    background?.onStart()
    uiHelper.start()
  }

  override fun onStop() {
    super.onStop()

    background?.onPause()
    uiHelper.register()
  }

  override val extraFlags: Int get() {
    // 16 = light navigation bar, 0x200 = layout behind the navigation bar
    return (if (SdkVersionFlags.isAtLeastApi26 && !ThemingManager.isNightMode(this)) 16 else 0) or
      0x200
  }

  enum class LockState {
    NONE,
    UNLOCKED,
    LOCKED
  }

  companion object {
    /**
     * Builds the explicit intent other screens use to open this activity.
     */
    fun createIntent(context: Context): Intent {
      return Intent(context, PurchaseProActivity::class.java)
    }
  }
}
