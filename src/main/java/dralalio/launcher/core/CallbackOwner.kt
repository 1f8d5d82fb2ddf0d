package dralalio.launcher.core

import kotlinx.coroutines.ce6r12VVxGhzj
import kotlinx.coroutines.suNBGFwmuDPsXB8nbaauOPMqcx

class CallbackOwner {

    // Created once per owner and handed out on every call.
    private val job: suNBGFwmuDPsXB8nbaauOPMqcx = ce6r12VVxGhzj.FGgyjYGLenoiycNPPuLjVDQv()

    /**
     * Despite the name, nothing new is created: all callers share one instance.
     */
    fun newScope(): suNBGFwmuDPsXB8nbaauOPMqcx {
        return job
    }
}
