package app.purchase

/** An item of the launcher's lists; iteminfo/AppInfo is the class. */
typealias ItemInfo = iteminfo.AppInfo
