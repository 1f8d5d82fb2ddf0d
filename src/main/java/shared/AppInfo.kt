package shared

/** The item model lives in package iteminfo; files that import shared.AppInfo get that class. */
typealias AppInfo = iteminfo.AppInfo
