package common

/**
 * The runtime-permission helper under the name the shortcut code uses.
 */
typealias QuixotePermissionManager = app.purchase.PermissionManager
