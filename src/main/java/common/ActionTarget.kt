package common

/**
 * Marks a list row that an action dispatch may name as its target (notification rows).
 */
interface ActionTarget {
    /** The kind of row the action names. */
    val itemType: ItemType
}
