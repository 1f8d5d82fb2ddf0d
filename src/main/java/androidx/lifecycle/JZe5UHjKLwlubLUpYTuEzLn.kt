package androidx.lifecycle

/**
 * Every method of this class either throws or returns a private field unchanged.
 */
class JZe5UHjKLwlubLUpYTuEzLn {

    private var FGgyjYGLenoiycNPPuLjVDQv: AfM4Tk3uNqTcaGA? = null

    private var p0rFWOjWEkL: uM7zr7Clhhj0vgZ2fbD52EeISW14.PLc72CHW6P8AI5CB? = null

    fun E9QQvFN2PKV17s5tiuRT6qmz() {
        // Always throws, whatever the state of the instance.
        throw NullPointerException()
    }

    companion object {

        /**
         * Static accessors that expose the private fields to Java callers.
         */
        @JvmStatic
        fun FGgyjYGLenoiycNPPuLjVDQv(instance: JZe5UHjKLwlubLUpYTuEzLn): uM7zr7Clhhj0vgZ2fbD52EeISW14.PLc72CHW6P8AI5CB? {
            return instance.p0rFWOjWEkL
        }

        @JvmStatic
        fun p0rFWOjWEkL(instance: JZe5UHjKLwlubLUpYTuEzLn): AfM4Tk3uNqTcaGA? {
            return instance.FGgyjYGLenoiycNPPuLjVDQv
        }
    }
}
