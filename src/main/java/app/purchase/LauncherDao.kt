/*
 * Abstract data access for stored app shortcuts: subclasses supply the queries, inserts, updates
 * and deletes, and the concrete methods build on them. The count checks turn counts into booleans,
 * applyUpdates writes each non-null relation's value under its packed id, and the wrappers at the
 * end forward to the abstract queries under other names.
 */
package app.purchase

abstract class LauncherDao {
    /**
     * True only when the count is exactly 1, so zero matches and two or more matches both give
     * false.
     */
    fun hasAny(list: List<String>): Boolean =
        countByNames(list) == 1

    fun existsByName(name: String): Boolean =
        countByName(name) == 1

    open fun applyUpdates(relations: Array<AppDatabaseUpdates.ShortcutRelation?>) {
        relations.forEach {
            if (it != null) {
                val packed = it.item.pack()
                // check throws IllegalStateException when the packed type is not 0, which stops
                // the loop; values already written for earlier relations stay written.
                check(packed.type == 0)
                setValue(packed.id, it.`value`)
            }
        }
    }

    abstract fun replaceAll(list: List<AppShortcut>)

    abstract fun updateAll(list: List<AppShortcut>)

    abstract fun getBlob(id: Int): ByteArray?

    abstract fun getAppsByUser(user: Long): List<AppShortcut>

    abstract fun getIdsByGroup(group: Long, size: Int): List<Int>

    abstract fun setValue(id: Int, lastUpdated: Int)

    abstract fun getAllRecords(): Array<AppRow>

    abstract fun getBlobByKey(name: String, component: String, key: Long): ByteArray?

    abstract fun insert(shortcut: AppShortcut?)

    abstract fun deleteIds(ids: List<Int>)

    abstract fun update(app: AppShortcut)

    abstract fun getEntries(): Array<AppSetting>

    abstract fun deleteIdArray(ids: IntArray)

    abstract fun getIdsByKey(name: String, key: Long): IntArray

    abstract fun getAppsByKey(name: String, key: Long): List<AppShortcut>

    abstract fun getById(id: Int): AppShortcut?

    abstract fun findOne(name: String, component: String, key: Long): AppShortcut?

    abstract fun countByNames(names: List<String>): Int

    abstract fun findIdByKey(name: String, key: Long): Int?

    abstract fun insertAll(vararg shortcuts: AppShortcut)

    abstract fun getIdByKeys(name: String, component: String, key: Long): Int?

    abstract fun getCount(): Int?

    abstract fun countByName(name: String): Int

    abstract fun clear()

    abstract fun getAll(): Array<AppShortcut>

    // The same queries under the names the app tasks use.

    /** The stored row of one activity; the class name comes first here. */
    fun getIdsByKey(className: String, packageName: String, user: Long): AppShortcut? =
        findOne(packageName, className, user)

    /**
     * The arguments reach getIdByKeys in the same order they arrive.
     */
    fun findAppId(packageName: String, className: String, user: Long): Int? =
        getIdByKeys(packageName, className, user)

    fun updateApp(app: AppShortcut) = update(app)

    fun insertApp(app: AppShortcut) = insert(app)

    /**
     * Wraps the vararg array as a list and calls the abstract list overload; the two signatures
     * differ, so this call does not recurse.
     */
    fun updateAll(vararg apps: AppShortcut) = updateAll(apps.asList())
}
