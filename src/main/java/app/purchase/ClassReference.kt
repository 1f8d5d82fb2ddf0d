package app.purchase

// The module name is accepted but not kept; only the Java class is used.
class ClassReference(private val jClass: Class<*>, name: String) : ReflectClass {

    override val java: Class<*> get() = jClass

    /**
     * Equality and hash use only the Java class, so references to one class always match.
     */
    override fun equals(other: Any?): Boolean =
        other is ClassReference && jClass == other.jClass

    override fun hashCode(): Int = jClass.hashCode()

    override fun toString(): String {
        return jClass.toString() + " (Kotlin reflection is not available)"
    }
}
