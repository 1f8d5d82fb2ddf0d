package app.purchase

/** The animatable view properties of the dynamic-animation library, under the name callers use. */
typealias ViewProperties<T> = androidx.dynamicanimation.animation.DynamicAnimation<T>

/** A spring animation of a view property (dynamic-animation's SpringAnimation). */
typealias FlingAnimation = androidx.dynamicanimation.animation.SpringAnimation

typealias SpringForce = androidx.dynamicanimation.animation.SpringForce
