package androidx.lifecycle

/**
 * Every method of this class either throws or returns a private field unchanged.
 */
class JZe5UHjKLwlubLUpYTuEzLn {

    private var FGgyjYGLenoiycNPPuLjVDQv: LifecycleEventObserver? = null

    private var p0rFWOjWEkL: Lifecycle.State? = null

    fun E9QQvFN2PKV17s5tiuRT6qmz() {
        // Always throws, whatever the state of the instance.
        throw NullPointerException()
    }

    companion object {

        /**
         * Static accessors that expose the private fields to Java callers.
         */
        @JvmStatic
        fun FGgyjYGLenoiycNPPuLjVDQv(instance: JZe5UHjKLwlubLUpYTuEzLn): Lifecycle.State? {
            return instance.p0rFWOjWEkL
        }

        @JvmStatic
        fun p0rFWOjWEkL(instance: JZe5UHjKLwlubLUpYTuEzLn): LifecycleEventObserver? {
            return instance.FGgyjYGLenoiycNPPuLjVDQv
        }
    }
}
