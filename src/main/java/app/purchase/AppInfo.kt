package app.purchase

/**
 * The item model lives in package iteminfo; files of this package name it unqualified.
 */
typealias AppInfo = iteminfo.AppInfo
