package dralalio.launcher.core

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

class CallbackOwner {

    // Created once per owner and handed out on every call.
    private val job: CompletableJob = Job()

    /**
     * Despite the name, nothing new is created: all callers share one instance.
     */
    fun newScope(): CompletableJob {
        return job
    }
}
