package app.purchase

class AppShortcut(
        var id: Int = 0,
        val className: String,
        val label: String,
        val createdAt: Long,
        var type: Int = 0,
        var positionX: Int = 0,
        val width: Long,
        var positionY: Long,
        var lastUsed: Long,
        var updatedAt: Long,
        var sortOrder: Int = 0,
        var spanX: Int,
        val spanY: Int = 0,
        var refreshedAt: Long
) {
        /**
         * These must be assigned before first read; reading one earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var title: String

        lateinit var iconBytes: ByteArray
        lateinit var packageName: String
}
