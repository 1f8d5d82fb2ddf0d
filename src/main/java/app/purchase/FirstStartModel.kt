package app.purchase

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.dialog.DialogController
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SelectionItem

/**
 * The first start's dialog (FirstStartDialog), shown by the setup of a first boot while the installed apps load. The
 * user's acceptance of the terms arrives through [termsAccepted]; the dialog completes once the apps are loaded too
 * ([isReady]).
 */
class FirstStartModel : SelectionItem() {

    /** True once the terms are accepted; set again when the apps finish loading, so a waiting dialog completes. */
    val termsAccepted = MutableLiveData(false)

    /** Whether [confirm] has been called, known before its posted value arrives. */
    @Volatile
    private var accepted = false

    /** Whether the first start has loaded the apps. */
    var isReady = false
        private set

    /** Back does not close the first-start dialog. */
    override val selectable = false

    /** The accept button: the acceptance is posted, so it arrives after the tap's own handling. */
    fun confirm() {
        accepted = true
        termsAccepted.postValue(true)
    }

    /** The first start has loaded the apps (SetupTask). */
    fun onAppsLoaded() {
        isReady = true
        termsAccepted.postValue(accepted || termsAccepted.value == true)
    }

    override fun bind(host: DialogHost): DialogController<out SelectionItem> = FirstStartDialog(host, this)
}
