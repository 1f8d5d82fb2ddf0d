/*
 * Declares one operation, getItems, that takes no arguments and returns nothing, for implementers
 * to supply.
 */
package dralalio.launcher.savesystem

interface Task {
    fun getItems()
}
