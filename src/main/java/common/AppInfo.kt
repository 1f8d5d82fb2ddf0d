package common

/**
 * The item model lives in package iteminfo; files that import common.AppInfo get that class.
 */
typealias AppInfo = iteminfo.AppInfo
