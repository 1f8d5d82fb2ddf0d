/*
 * Room data-access methods over the CustomIcon table, matching rows by item id, item type and
 * launcher package. The reads and the delete only touch rows with flag bit 1 set; onLoadError also
 * sets bit 2, and getIconPacks skips type-0 rows that have both bits.
 */
package dralalio.launcher.icon;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class CustomIconDao extends IconPackStore {
    @Query("DELETE FROM CustomIcon WHERE item_id = (:itemId) AND item_type = (:itemType) AND launcher_icon_pack_package_name = (:launcherPackage) AND flags & 1 != 0")
    public abstract void onError(final int itemId, final int itemType, final String launcherPackage);

    /**
     * Setting bits 1 and 2 together removes the row from getIconPacks, which excludes flags with
     * both bits set.
     */
    @Query("UPDATE CustomIcon SET flags = flags | 3 WHERE item_id = (:appId) AND item_type = 0 AND launcher_icon_pack_package_name = (:launcherPackage) AND flags & 1 != 0")
    public abstract void onLoadError(final int appId, final String launcherPackage);

    @Query("SELECT icon, icon_color FROM CustomIcon WHERE item_id = (:itemId) AND item_type = (:itemType) AND launcher_icon_pack_package_name = (:launcherPackage) AND flags & 1 != 0")
    public abstract CustomIconEntity.IconBlob createDialog(final int itemId, final int itemType, final String launcherPackage);

    /**
     * REPLACE overwrites any row that conflicts on the table's unique keys.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveIconPack(final CustomIconEntity customIcon);

    /**
     * Only type-0 rows with bit 1 set and bit 2 clear are returned.
     */
    @Query("SELECT item_id, icon_icon_pack_package_name, icon_resource_name, launcher_icon_pack_package_name FROM CustomIcon WHERE item_type = 0 AND flags & 1 == 1 AND flags & 3 != 3")
    public abstract List<CustomIconEntity.Uploadable> getIconPacks();
}
