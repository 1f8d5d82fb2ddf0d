package common

/**
 * Marks a list row that an action dispatch may name as its target (notification rows).
 */
interface ActionTarget
