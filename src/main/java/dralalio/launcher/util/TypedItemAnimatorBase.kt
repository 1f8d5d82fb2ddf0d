/*
 * Specializes SingleLiveEvent to HomeEvent values and adds no members of its own.
 */
package dralalio.launcher.util

import app.purchase.HomeEvent

class TypedItemAnimatorBase : SingleLiveEvent<HomeEvent>()
