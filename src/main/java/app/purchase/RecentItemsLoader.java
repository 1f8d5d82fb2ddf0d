/*
 * Collects the app components pinned on the home screens of installed launchers, read through
 * every content provider whose read permission appears in LauncherContract.LAUNCHER_PERMISSION.
 * Each provider yields one RecentGroup: its newest "modified" value, up to 10 container -101
 * items, and up to 20 container -100 items per screen. Groups are sorted by that timestamp, merged
 * through a LinkedHashSet with all hotseat queues before any workspace queue, and the merged order
 * is reversed.
 */
package app.purchase;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import dralalio.launcher.core.LauncherContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class RecentItemsLoader {
    public static List<RecentItem> loadRecentItems(LauncherContext context) {
        final List<RecentGroup> recentGroups = new ArrayList<>();
        final UserProfiles factory = context.getUserProfiles();

        final List<String> authorities = findLauncherAuthorities(context.getContext());
        for (String authority : authorities) {
            // Stays 0 when the provider returns a null cursor or no rows, so such a group sorts
            // before any group with a positive timestamp.
            long modified = 0;

            final ContentResolver cr = context.getContext().getContentResolver();
            final Uri favoritesUri = LauncherContract.FavoritesUris.buildUri(authority);

            Queue<RecentItem> hotseat = new LinkedList<>();
            Queue<RecentItem> workspace = new LinkedList<>();

            final String[] projection = {
                    "intent",
                    "profileId"
            };

            // A provider that cannot be queried is skipped entirely
            try (Cursor timeCursor = cr.query(favoritesUri, new String[] { "modified" }, "", null, "modified DESC")) {
                if (timeCursor != null) {
                    if (timeCursor.moveToNext()) {
                        modified = timeCursor.getLong(0);
                    }
                }
            } catch (Exception ignored) {
                continue;
            }

            try (Cursor cursor = cr.query(
                    favoritesUri, projection, "itemType = 0 AND container = -101", null, null)) {
                // If this query throws, hotseat keeps the empty queue created above.
                hotseat = readRecentItems(factory, cursor, 10);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Left null when the screen query throws or returns a null cursor, which selects the
            // unsplit fallback query below.
            Integer[] screens = null;
            final Uri workspaceUri = LauncherContract.WorkspaceUris.buildUri(authority);

            try (Cursor cursor = cr.query(
                    workspaceUri, new String[] { "_id" }, null, null, "screenRank")) {
                if (cursor != null) {
                    screens = new Integer[cursor.getCount()];
                    while (cursor.moveToNext()) {
                        // The position is the row index in screenRank order, so rank order carries
                        // into the workspace queue.
                        screens[cursor.getPosition()] = cursor.getInt(0);
                    }
                }
            } catch (Exception ignored) { }

            if (screens != null) {
                // The limit of 20 applies to each screen separately, so three screens can add up
                // to 60 items.
                for (int screen : screens) {
                    final String[] selectionArgs = {
                            String.valueOf(0),
                            String.valueOf(-100),
                            String.valueOf(screen)
                    };

                    try (Cursor cursor = cr.query(
                            favoritesUri,
                            projection,
                            "itemType = ? AND container = ? AND screen = ?",
                            selectionArgs,
                            "screen, cellY DESC, cellX")) {
                        workspace.addAll(readRecentItems(factory, cursor, 20));
                    } catch (Exception ignored) { }
                }
            } else {
                final String[] selectionArgs = {
                        String.valueOf(0),
                        String.valueOf(-100)
                };

                try (Cursor cursor = cr.query(
                        favoritesUri,
                        projection,
                        "itemType = ? AND container = ?",
                        selectionArgs,
                        "screen, cellY DESC, cellX")) {
                    workspace.addAll(readRecentItems(factory, cursor, 20));
                } catch (Exception ignored) { }
            }

            // Providers with no readable items add no group.
            if (hotseat.size() != 0 || workspace.size() != 0) {
                recentGroups.add(new RecentGroup(modified, hotseat, workspace));
            }
        }

        // Ascending by modification time; the result is reversed at the end
        Collections.sort(recentGroups, (first, second) -> {
            // Only the sign of the difference is returned, giving ascending timestamp order.
            long diff = first.timestamp - second.timestamp;
            return diff > 0L ? 1 : diff < 0L ? -1 : 0;
        });
        final Set<RecentItem> recentItemSet = new LinkedHashSet<>();

        for (RecentGroup group: recentGroups) {
            // Every group's hotseat items are added before any workspace items. A duplicate, by
            // RecentItem equality, keeps the position of its first insertion.
            recentItemSet.addAll(group.hotseatItems);
        }

        for (RecentGroup group: recentGroups) {
            recentItemSet.addAll(group.workspaceItems);
        }

        final List<RecentItem> recentItemsList = new ArrayList<>(recentItemSet);
        // After reversal, the last workspace item of the newest group comes first and the first
        // hotseat item of the oldest group comes last.
        Collections.reverse(recentItemsList);
        return recentItemsList;
    }

    private static List<String> findLauncherAuthorities(Context context) {
        final List<PackageInfo> packages = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PROVIDERS);
        final List<String> authorities = new ArrayList<>();

        for (PackageInfo pi : packages) {
            // Packages that declare no providers have a null array here.
            if (pi.providers == null) continue;

            for (ProviderInfo ti : pi.providers) {
                String readPerm = ti.readPermission;
                String writePerm = ti.writePermission;

                // Both permissions must be set, but only the read permission is matched against
                // the list.
                if (readPerm != null &&
                        writePerm != null &&
                        com.google.android.gms.common.util.ArrayUtils.contains(
                                LauncherContract.LAUNCHER_PERMISSION, readPerm)) {
                    authorities.add(ti.authority);
                }
            }
        }

        return authorities;
    }

    /**
     * Reads column 0 as an intent URI and column 1 as a profile id, keeping items whose intent
     * names a component. The limit counts only kept items: with limit 10 the loop stops right
     * after the tenth kept row. A row that fails to parse is reported and skipped without using up
     * the limit.
     */
    private static Queue<RecentItem> readRecentItems(
            UserProfiles factory, Cursor cursor, int limit) {
        Queue<RecentItem> items = new LinkedList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    // A malformed URI string throws here and lands in the catch below, so the loop
                    // moves on to the next row.
                    Intent intent = Intent.parseUri(cursor.getString(0), 0);
                    ComponentName component = intent.getComponent();
                    if (component != null) {
                        items.add(new RecentItem(component, factory.getUserHandle(cursor.getLong(1))));
                        limit--;
                    }
                } catch (Exception e) {
                    ErrorLogger.reportError(e);
                }

                // The check comes after the row is read, so a limit of 0 or less still reads one
                // row.
                if (limit <= 0) {
                    break;
                }
            }
        }

        return items;
    }

    /**
     * Holds one provider's hotseat and workspace queues together with its newest modified value,
     * which is used as the sort key.
     */
    static class RecentGroup {
        private long timestamp;
        private Queue<RecentItem> hotseatItems;
        private Queue<RecentItem> workspaceItems;

        public RecentGroup(
                long modified,
                Queue<RecentItem> hotseatItems,
                Queue<RecentItem> workspaceItems) {
            this.timestamp = modified;
            this.hotseatItems = hotseatItems;
            this.workspaceItems = workspaceItems;
        }
    }
}
