package app.purchase

/** A function without arguments that gives a [T]. */
typealias NoArgFunction<T> = () -> T
