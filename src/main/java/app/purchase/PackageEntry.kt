package app.purchase

/** A changed package and the serial number of its user, as LayoutHost hands them to the tasks. */
typealias PackageEntry = TimestampedName
