package app.purchase

import androidx.dynamicanimation.animation.FloatPropertyCompat

/** The animatable view properties of the dynamic-animation library, under the name callers use. */
typealias ViewProperties<T> = androidx.dynamicanimation.animation.DynamicAnimation<T>

/** A spring animation of a view property (dynamic-animation's SpringAnimation). */
typealias FlingAnimation = androidx.dynamicanimation.animation.SpringAnimation

/** The spring of the old locked page: the same class. */
typealias SpringAnimator = androidx.dynamicanimation.animation.SpringAnimation

typealias SpringForce = androidx.dynamicanimation.animation.SpringForce

/*
 * The spring's constructors in the form callers use: a type alias cannot infer the constructor's own
 * type parameter, so these name the view property type.
 */
fun FlingAnimation(view: android.view.View, property: FloatPropertyCompat<android.view.View>): FlingAnimation =
    androidx.dynamicanimation.animation.SpringAnimation(view, property)

fun FlingAnimation(
    view: android.view.View,
    property: FloatPropertyCompat<android.view.View>,
    finalPosition: Float,
): FlingAnimation = androidx.dynamicanimation.animation.SpringAnimation(view, property, finalPosition)

fun SpringAnimator(view: android.view.View, property: FloatPropertyCompat<android.view.View>): SpringAnimator =
    androidx.dynamicanimation.animation.SpringAnimation(view, property)
