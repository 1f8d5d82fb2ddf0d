/*
 * Wraps a bound remote service from the Sesame app so a launcher can search it, fetch and launch
 * its shortcuts, read usage data and keep it told about package and shortcut changes. init binds
 * the service and registers a LauncherApps callback, and BridgeServiceConnection stores the binder
 * interface in the static service field. The service-backed queries read that field and guard on
 * isServiceBound and IntegrationState.enabled. Most queries call the service synchronously on the
 * caller's thread, while suggestion lookups and shortcut pushes run as AsyncTasks on the two
 * executors. The enabled flag lives in IntegrationPrefs and IntegrationState, and checkIntegration
 * reconciles it with Sesame's content provider.
 */
package app.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.os.UserHandle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import ninja.sesame.lib.bridge.v1.IntegrationOnComplete;
import ninja.sesame.lib.bridge.v1.SearchResults;
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete;
import ninja.sesame.lib.bridge.v1.SesameShortcut;
import ninja.sesame.lib.bridge.v1.ShortcutAction;
import ninja.sesame.lib.bridge.v1.SuggestOnComplete;
import ninja.sesame.lib.bridge.v1.access.IntegrationActivity;
import ninja.sesame.lib.bridge.v1.access.RelayActivity;
import ninja.sesame.lib.bridge.v1_1.ShortcutUsage;

/**
 * Client-side bridge to the Sesame app: service binding, search and shortcut sync.
 */
public class SesameIntegration {
    /**
     * Shared across threads. getAndIncrement gives each search call a distinct value, 0 for the
     * first call and 1 for the next, stored in SearchResults.iter.
     */
    private static AtomicInteger searchCounter = new AtomicInteger(0);

    /**
     * Binder interface from the last onServiceConnected, or null while unbound. The connection
     * callbacks and shutdown write it, and nearly every public method reads it.
     */
    private static ninja.sesame.lib.bridge.v1_1.GGMXRmbppJbqdK6 service = null;
    /**
     * The current binding. init unbinds and replaces it, shutdown nulls it, and delayed rebind
     * runnables compare against it to tell whether they are still current.
     */
    @SuppressLint("StaticFieldLeak")
    private static BridgeServiceConnection connection = null;
    /**
     * The registered LauncherApps callback, kept so a later init or shutdown can unregister the
     * same instance before another is added.
     */
    @SuppressLint("StaticFieldLeak")
    private static PackageCallback packageCallback = null;

    /**
     * Runs ShortcutPushTask instances one at a time in submission order, so pushes for different
     * packages never overlap.
     */
    private static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Pool for SuggestTask: at most six suggestion lookups run at once and further ones queue. The
     * threads are marked daemon so idle pool threads never keep the runtime from exiting.
     */
    private static ExecutorService searchExecutor = Executors.newFixedThreadPool(6, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Asks Sesame's content provider whether the integration is enabled for this package.
     */
    private static boolean isEnabledInProvider(Context context) {
        // Declared outside the try so the finally block can close it on every path, including the
        // early returns below.
        Cursor cursor = null;
        try {
            final String packageName = context.getPackageName();
            // The package name travels as the "package" query parameter, and the reply must echo
            // it back in its "package" column.
            Uri uri = IntegrationProvider.CONTENT_URI.buildUpon()
                    .appendQueryParameter("package", packageName)
                    .build();
            // A null cursor, or one with no rows, falls through to the final return false.
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                // Only the first row is read; any further rows are ignored.
                if (cursor.moveToNext()) {
                    // If the column is missing, getColumnIndex gives -1 and getString then throws,
                    // which the catch turns into false.
                    int pkgIndex = cursor.getColumnIndex("package");
                    final String resultPkg = cursor.getString(pkgIndex);
                    // A row for a different package counts as disabled, whatever its flag says.
                    if (!TextUtils.equals(packageName, resultPkg)) {
                        IntegrationLog.warn(null, "Sesame returned unexpected integration package: ctxPkg=%s, resultPkg=%s",
                                packageName, resultPkg);
                        return false;
                    }

                    int isEnabledIndex = cursor.getColumnIndex("enabled");
                    final String isEnabledStr = cursor.getString(isEnabledIndex);
                    // parseBoolean is true only for "true" in any letter case, so null, "1" or
                    // "yes" all give false.
                    return Boolean.parseBoolean(isEnabledStr);
                }
            }
        } catch (Throwable t) {
            IntegrationLog.error(t);
        } finally {
            // Runs on every exit, including the returns inside the try. Close errors are swallowed
            // so they can't replace the result.
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
        // Reached when the cursor is null or empty or the query threw.
        return false;
    }

    /**
     * Returns the {@link ShortcutInfo} that Sesame maps to the given deep-link shortcut, or
     * {@code null} if there is none or it couldn't be found.
     */
    public static ShortcutInfo getShortcutInfo(Context context, SesameShortcut shortcut) {
        // This only applies to Android 7.1.1+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return null;

        // Any failure below, from a remote error to a malformed component string, ends in the
        // catch and returns null.
        try {
            if (!isServiceBound() || !IntegrationState.enabled)
                return null;

            // A null reply throws into the catch. Only a reply typed "DEEP_LINK_SHORTCUT_INFO"
            // carries the activityComponent and shortcutId fields read below; any other type gives
            // null.
            Bundle args = service.NX6TWFfnNEvmIfh(shortcut);
            if (!TextUtils.equals(args.getString("type"), "DEEP_LINK_SHORTCUT_INFO"))
                return null;

            final String activityComponentStr = args.getString("activityComponent");
            final String shortcutIdStr = args.getString("shortcutId");
            if (TextUtils.isEmpty(activityComponentStr) || TextUtils.isEmpty(shortcutIdStr))
                return null;

            // unflattenFromString returns null for a string without a slash, which makes the next
            // line throw into the catch.
            final ComponentName activityCn = ComponentName.unflattenFromString(activityComponentStr);
            final String pkg = activityCn.getPackageName();

            LauncherApps launcher = (LauncherApps) context.getSystemService(
                    Context.LAUNCHER_APPS_SERVICE);
            // The lookup is narrowed to one package, one activity and one id, across dynamic,
            // manifest and pinned shortcuts.
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
            query.setPackage(pkg);
            query.setActivity(activityCn);
            query.setShortcutIds(Collections.singletonList(shortcutIdStr));

            // getShortcuts throws SecurityException unless this app holds shortcut host
            // permission, and the catch turns that into null. Only the current user's profile is
            // searched.
            List<ShortcutInfo> results = launcher.getShortcuts(query, Process.myUserHandle());
            if (results == null || results.isEmpty())
                return null;

            // If several shortcuts match, the first is returned.
            return results.get(0);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        return null;
    }

    /**
     * Invoke the Intent returned from this method to open a settings screen for the given package,
     * or {@code null} if anything has gone wrong, the package isn't known to Sesame or the
     * integration isn't available.
     */
    public static Intent openSettingsIntent(String packageName) {
        try {
            // Needs both a live binding and the enabled flag. If either is missing, the method
            // returns null without contacting Sesame.
            if (!isServiceBound() || !IntegrationState.enabled) {
                return null;
            }
            System.nanoTime();
            Set<String> packageSet = IntegrationState.packages;
            // An empty cache triggers one synchronous refresh. refreshPackageSet clears and
            // refills this same set object, so packageSet sees the new contents.
            if (packageSet.isEmpty()) {
                refreshPackageSet();
            }
            final boolean isInSet = packageSet.contains(packageName);
            System.nanoTime();
            // Packages that Sesame doesn't list get no intent at all.
            if (!isInSet) return null;

            // setPackage aims the intent at the Sesame package, and NEW_TASK lets it start from a
            // non-Activity context.
            return new Intent("ninja.sesame.app.action.OPEN_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setPackage("ninja.sesame.app.edge")
                .putExtra("package", packageName);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        return null;
    }

    /**
     * Enqueues an asynchronous Android 7.1+ shortcut identifier cache push operation if Sesame is
     * installed and enabled and the device is running Android 7.1 or newer.
     */
    public static void pushShortcutsAsync(Context context, String pkg) {
        // Checked at enqueue time. ShortcutPushTask checks again when it runs, because the binding
        // can drop in between.
        if (!isServiceBound() || !IntegrationState.enabled)
            return;

        // A null or empty pkg makes the task push shortcuts for all packages instead of one.
        ShortcutPushTask task = new ShortcutPushTask(context, pkg);
        task.executeOnExecutor(singleExecutor);
    }

    /**
     * Refreshes the cached package set from Sesame.
     */
    public static void refreshPackageSet() {
        try {
            if (!isServiceBound() || !IntegrationState.enabled)
                return;

            // Reads the field into a local so the same non-null instance is used for the call
            // below.
            ninja.sesame.lib.bridge.v1_1.GGMXRmbppJbqdK6 service = getService();
            if (service == null)
                return;

            System.nanoTime();
            // Blocking remote call on the caller's thread.
            List<String> packages = service.lEqOrZm4w7MdDH();
            System.nanoTime();
            Set<String> set = IntegrationState.packages;
            // The set is cleared only after the remote list has arrived, so a call that throws
            // leaves the old contents. A null list clears the set and then throws in addAll, which
            // leaves the set empty.
            set.clear();
            set.addAll(packages);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
    }

    /**
     * Get an Intent that opens Sesame's integration settings; it already carries
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent createConfigIntent() {
        return new Intent("ninja.sesame.app.action.CONFIG_INTEGRATION")
                .setPackage("ninja.sesame.app.edge")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Execute the given shortcut action and sync to Sesame. Returns {@code true} if the action was
     * completed successfully.
     */
    public static boolean launchShortcutAction(Context context, ShortcutAction action) {
        // Without a binding, or with the integration off, nothing is launched and nothing is
        // reported.
        if (!isServiceBound() || !IntegrationState.enabled)
            return false;

        boolean launchResult = false;
        try {
            // The service turns the action into an Intent. A null Intent makes the method return
            // false.
            Intent intent = service.t7vjtZPi7makL2l(action);
            if (intent != null) {
                ComponentName cn = intent.getComponent();
                ComponentName relayCn = new ComponentName(context, RelayActivity.class);
                String action2 = intent.getAction();
                String relayType = intent.getStringExtra("relay_type");
                // The relay path needs all three conditions: the component is this app's
                // RelayActivity, the action is the RELAY action, and relay_type is "shortcutInfo".
                // Objects.equals keeps a null component from throwing.
                boolean isRelay = Objects.equals(cn, relayCn)
                        && TextUtils.equals(action2, "ninja.sesame.lib.bridge.v1.action.RELAY")
                        && TextUtils.equals(relayType, "shortcutInfo");
                if (isRelay) {
                    // Relay intents are not started directly; RelayHelper.handleRelay handles them
                    // and reports whether they succeeded.
                    launchResult = RelayHelper.handleRelay(context, intent);
                }
                else {
                    // NEW_TASK lets a non-Activity context start the intent. TASK_ON_HOME places
                    // the new task over the home task, so Back leads to the launcher.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    context.startActivity(intent);
                    // Counts as success once startActivity returns. An ActivityNotFoundException
                    // skips this line and leaves the result false.
                    launchResult = true;
                }

                if (launchResult) {
                    // Only successful launches are reported back to the service, with the same
                    // action. If this report throws, the error is logged but launchResult stays
                    // true.
                    service.GRxgmswMGPeGdr2O7Bp(action);
                }
            }
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }

        return launchResult;
    }

    /**
     * Query Sesame for the given term.
     */
    public static SearchResults search(String term, int appLimit, int shortcutLimit,
            boolean hasQuickSearchOption, SuggestOnComplete suggestCallback, int suggestLimit) {
        // Created before any check, so every return path, even the early ones, hands back a
        // non-null object with iter and queryTerm set.
        SearchResults results = new SearchResults();
        results.iter = searchCounter.getAndIncrement();
        // term must not be null, because trim runs before the try block. The trimmed value is both
        // searched and stored, so "  maps " queries "maps".
        results.queryTerm = term = term.trim();

        // A negative app limit means "give me all you got".
        if (appLimit < 0)
            appLimit = Integer.MAX_VALUE;
        // A negative shortcut limit means "give me all you got".
        if (shortcutLimit < 0)
            shortcutLimit = Integer.MAX_VALUE;
        // A negative suggestion limit means "give me all you got".
        if (suggestLimit < 0)
            suggestLimit = Integer.MAX_VALUE;

        // When unbound or disabled, the method returns empty lists without contacting Sesame.
        if (!isServiceBound() || !IntegrationState.enabled) {
            return results;
        }
        // A term made only of spaces trims to empty and also returns empty results.
        if (TextUtils.isEmpty(term)) {
            return results;
        }
        // The limits are already normalised, so suggestLimit != 0 here means positive. For
        // example, a callback with limit -1 counts as functional with limit Integer.MAX_VALUE.
        final boolean suggFunctional = suggestCallback != null && suggestLimit != 0;
        // Search does nothing only when both limits are 0 and no quick search is wanted. For
        // example, (0, 0, false) returns at once, while (0, 0, true) still queries quick search.
        final boolean searchFunctional = !(appLimit == 0 && shortcutLimit == 0 && !hasQuickSearchOption);
        if (!searchFunctional && !suggFunctional) {
            return results;
        }

        // One try covers all steps. If the app query throws, the shortcut, quick-search and
        // suggestion steps are skipped and the partial results are returned.
        try {
            String[] appKinds = new String[]{ "appComponent" };
            if (appLimit > 0) {
                // Apps and shortcuts use the same service call and differ only in the kinds array
                // and the limit.
                results.appResults.addAll(service.fu6PS4MEjcKZm8Suv(term, appLimit, appKinds));
            }
            String[] shortcutKinds = new String[]{ "deepLink", "tempDeepLink", "contact" };
            if (shortcutLimit > 0) {
                results.shortcutResults.addAll(service.fu6PS4MEjcKZm8Suv(term, shortcutLimit, shortcutKinds));
            }
            // Quick-search entries are fetched without any limit.
            if (hasQuickSearchOption) {
                results.quickSearchResults.addAll(service.ITHdV1g3d9psRkDIM(term));
            }
            // Suggestions are added later, on searchExecutor, to this same results object, which
            // is then handed to the callback on the main thread. Callers should therefore read
            // results.suggestions only from the callback.
            if (suggestCallback != null && suggestLimit > 0) {
                new SuggestTask(results, suggestCallback, suggestLimit)
                        .executeOnExecutor(searchExecutor);
            }
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }

        return results;
    }

    /**
     * Returns a list of SesameShortcuts for the given component name, or an empty list. Always
     * guaranteed to be non-{@code null}.
     */
    public static List<SesameShortcut> getShortcutsForComponent(ComponentName cn,
            boolean includeTempDeepLink, int limit) {
        // Starts as an empty list, so the unbound, disabled and failing paths all return it.
        List<SesameShortcut> ret = new ArrayList<>();
        if (!isServiceBound() || !IntegrationState.enabled) {
            return ret;
        }

        try {
            // With includeTempDeepLink false, "tempDeepLink" is dropped; "deepLink" and "contact"
            // are always requested.
            String[] kinds = includeTempDeepLink
                    ? new String[]{ "deepLink", "tempDeepLink", "contact" }
                    : new String[]{ "deepLink", "contact" };
            // Blocking remote call. If it throws, the empty list above is returned.
            ret = service.Xlfu3S2U4O1(cn, limit, kinds);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        return ret;
    }

    /**
     * Returns a list of ShortcutUsage instances for all known shortcuts, or {@code null} if
     * something has gone wrong.
     */
    public static List<ShortcutUsage> getShortcutUsage(long sinceEpoch, long untilEpoch,
            int limit, String[] kinds) {
        if (!isServiceBound() || !IntegrationState.enabled) {
            return null;
        }
        try {
            // The reply bundle holds three parallel arrays under "shortcuts", "openCounts" and
            // "lastOpens", matched by index below.
            Bundle bundle = service.ICm3v5Elcc7JvVviLKnWo3Eqb(sinceEpoch, untilEpoch, limit, kinds);
            // Needed to unparcel the SesameShortcut instances.
            bundle.setClassLoader(SesameShortcut.class.getClassLoader());
            Parcelable[] sParcelables = bundle.getParcelableArray("shortcuts");
            // Converts the Parcelable[] to a typed array. An element that isn't a SesameShortcut
            // raises ArrayStoreException, and a missing "shortcuts" array makes .length throw;
            // both end in a null return.
            SesameShortcut[] sArray = Arrays.copyOf(sParcelables, sParcelables.length, SesameShortcut[].class);
            int[] openCounts = bundle.getIntArray("openCounts");
            long[] lastOpens = bundle.getLongArray("lastOpens");

            List<ShortcutUsage> ret = new ArrayList<>(sArray.length);
            // Entry i combines shortcuts[i], openCounts[i] and lastOpens[i], so three shortcuts
            // give three ShortcutUsage objects. If either count array is shorter, indexing throws
            // and the whole call returns null rather than a partial list.
            for (int i = 0; i < sArray.length; ++i) {
                ShortcutUsage usage = new ShortcutUsage();
                usage.shortcut = sArray[i];
                usage.openCount = openCounts[i];
                usage.lastOpened = lastOpens[i];
                ret.add(usage);
            }
            return ret;
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        // Here null signals failure, unlike the empty lists that the shortcut getters return.
        return null;
    }

    /**
     * Reset the global usage statistics for all shortcuts.
     */
    public static void resetUsage() {
        try {
            if (!isServiceBound() || !IntegrationState.enabled) {
                return;
            }
            // Blocking remote call with no result; failures are only logged.
            service.KekvIJc7VtjjQpLB102Ocyj();
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
    }

    /**
     * Returns the current service interface.
     */
    public static ninja.sesame.lib.bridge.v1_1.GGMXRmbppJbqdK6 getService() {
        // May be null. Callers that hold the result should check it, as ShortcutPushTask and
        // PackageCallback do.
        return service;
    }

    /**
     * Returns {@code true} if the current service is non-{@code null}.
     */
    public static boolean isServiceBound() {
        try {
            // Only a null check on the field; it doesn't test whether the remote process is still
            // alive.
            return service != null;
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        return false;
    }

    /**
     * Stores custom parameters for the integration dialog.
     */
    public static void setDialogParams(Context context, int widthDip, int heightDip, int paddingTopDip,
            int paddingBottomDip) {
        try {
            // Stored as one comma-separated string in width, height, top, bottom order. For
            // example, 320, 480, 16, 8 becomes "320,480,16,8".
            String s = widthDip + "," + heightDip + "," + paddingTopDip + "," + paddingBottomDip;
            IntegrationPrefs.putString(context, "customIntegrationDialogParams", s);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
    }

    /**
     * Asks the user to confirm or modify the current integration context state through a user
     * interface.
     */
    public static void confirmIntegration(Context context) {
        try {
            // Starts this app's own IntegrationActivity, not Sesame's, and NEW_TASK allows any
            // Context. Failures are only logged.
            Intent intent = new Intent(context, IntegrationActivity.class)
                    .setAction("ninja.sesame.lib.bridge.v1.action.CONFIRM_INTEGRATION")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
    }

    /**
     * Enable or disable the Sesame integration.
     */
    public static void requestIntegrationEnable(Context context, boolean isEnabled, IntegrationOnComplete complete) {
        try {
            // The preference and the in-memory flag change before the activity starts, so they
            // keep the new value even if the start below fails.
            IntegrationPrefs.putBoolean(context, "isIntegrationEnabled", isEnabled);
            IntegrationState.enabled = isEnabled;
            // Kept in IntegrationState so it outlives this call; any earlier pending callback is
            // overwritten.
            IntegrationState.pendingComplete = complete;

            Intent intent = new Intent(context, IntegrationActivity.class);
            intent.setAction("ninja.sesame.app.action.ENABLE_INTEGRATION");
            intent.putExtra("package", context.getPackageName());
            intent.putExtra("isIntegrationEnabled", isEnabled);

            // Only a non-Activity context needs NEW_TASK. Started from an Activity, the screen
            // joins the caller's task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
    }

    /**
     * Get the top N app shortcuts in Sesame.
     */
    public static List<SesameShortcut> getAppShortcuts(int limit) {
        List<SesameShortcut> ret = new ArrayList<>();
        if (!isServiceBound() || !IntegrationState.enabled) {
            return ret;
        }
        try {
            String[] kinds = new String[] { "appComponent" };
            // Passes a null package with the "appComponent" kind. getShortcutsForPackage calls the
            // same method with a package name and shortcut kinds.
            ret = service.DDUMxaFgj8BTFh8Vr3QTvMY(null, limit, kinds);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        return ret;
    }

    /**
     * Get the top N shortcuts in Sesame for the given package.
     */
    public static List<SesameShortcut> getShortcutsForPackage(String pkg,
            boolean includeTempDeepLink, int limit) {
        List<SesameShortcut> ret = new ArrayList<>();
        if (!isServiceBound() || !IntegrationState.enabled) {
            return ret;
        }
        try {
            String[] kinds = includeTempDeepLink
                    ? new String[]{ "deepLink", "tempDeepLink", "contact" }
                    : new String[]{ "deepLink", "contact" };
            // Same service call as getAppShortcuts, but with the given package and shortcut kinds
            // instead of app components.
            ret = service.DDUMxaFgj8BTFh8Vr3QTvMY(pkg, limit, kinds);
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        return ret;
    }

    /**
     * Attaches a PendingIntent wrapping the given Intent as its "packageAuth" extra and returns
     * the same Intent.
     */
    public static Intent attachPendingAuth(Context context, Intent intent) {
        try {
            // The PendingIntent is built from the intent as it is before the extra is added. With
            // request code 0 and no update flags, an existing PendingIntent for an equal intent (extras
            // ignored) is reused unchanged. On failure the intent is returned without the extra.
            intent.putExtra("packageAuth", PendingIntent.getActivity(
                    context.getApplicationContext(), 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        // Returns the same instance, which carries the extra only if creating the PendingIntent
        // succeeded.
        return intent;
    }

    /**
     * Check if the integration is enabled. If the integration is enabled in the user preferences
     * but not in Sesame, the preference is reset.
     *
     * Careful! This queries Sesame's content provider, so please don't put this in your hot
     * launcher path.
     */
    public static boolean checkIntegration(Context context) {
        try {
            // A missing preference counts as enabled; see readIntegrationEnabled.
            final boolean isEnabledInPrefs = readIntegrationEnabled(context);
            // Short-circuits, so when the preference says disabled, the provider is never queried.
            final boolean isEnabledInProvider = isEnabledInPrefs && isEnabledInProvider(context);
            // Cases: if prefs say false, the result is false and nothing is written. Prefs true
            // and provider true give true. Prefs true and provider false write false to prefs,
            // clear the flag and return false.
            IntegrationState.enabled = isEnabledInPrefs;
            if (isEnabledInPrefs && !isEnabledInProvider) {
                IntegrationPrefs.putBoolean(context, "isIntegrationEnabled", false);
                IntegrationState.enabled = false;
            }
            return isEnabledInPrefs && isEnabledInProvider;
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
        // An exception returns false, possibly after IntegrationState.enabled was already updated
        // above.
        return false;
    }

    /**
     * Reads the integration flag from the local preferences (default {@code true}). This doesn't
     * ask Sesame.
     */
    private static boolean readIntegrationEnabled(Context context) {
        // With no stored value this defaults to true, so the integration counts as enabled until a
        // value is written.
        return IntegrationPrefs.getBoolean(context, "isIntegrationEnabled", true);
    }

    /**
     * Concisely:
     *
     * <ul>
     *     <li>reads the integration state from the user preferences</li>
     *     <li>starts Sesame's blank activity</li>
     *     <li>binds to Sesame's bridge service</li>
     *     <li>registers a LauncherApps callback for package and shortcut changes</li>
     * </ul>
     */
    public static void init(Context context, SesameInitOnComplete complete) {
        try {
            // Switched to the application context so the static fields and callbacks never hold on
            // to an Activity.
            context = context.getApplicationContext();
            // The authority is built from this app's package, so "com.example.launcher" gives
            // "com.example.launcher.sesame-lib.icons".
            IntegrationProvider.iconAuthority = context.getPackageName() + ".sesame-lib.icons";
            // Only the local preference is read here; the provider check is left to
            // checkIntegration.
            IntegrationState.enabled = readIntegrationEnabled(context);

            // Start Sesame's blank activity; failures are only logged.
            try {
                // Each stage of init has its own try, so a failed start here doesn't stop the
                // binding or the callback registration. A missing Sesame package shows up as
                // ActivityNotFoundException and is logged as a warning.
                Intent intent = new Intent("com.teslacoilsw.BLANK_ACTIVITY");
                intent.setPackage("ninja.sesame.app.edge").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                IntegrationLog.warn(null, "unable to resolve Intent for %s", "ninja.sesame.app.edge");
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }

            // Bind to Sesame's bridge service.
            try {
                // Unbinding the previous connection first keeps repeated init calls from stacking
                // bindings. Its errors, such as an already dropped binding, are ignored.
                if (connection != null) {
                    try {
                        context.unbindService(connection);
                    } catch (Throwable ignored) {}
                }
                // Replacing the field also lets any delayed rebind posted by the old connection
                // see that it is stale and skip.
                connection = new BridgeServiceConnection(context, complete);
                ComponentName cn = new ComponentName("ninja.sesame.app.edge", "ninja.sesame.lib.bridge.v1_1.SesameConnect");
                Intent intent = new Intent().setComponent(cn);
                // A false return means nothing will connect, so the caller's onDisconnect fires at
                // once. onConnect comes later, from onServiceConnected.
                if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    if (complete != null)
                        complete.onDisconnect();
                }
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }

            // Watch for package and shortcut changes.
            try {
                LauncherApps launcher = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                if (launcher != null) {
                    // Mirrors the binding: the previous callback is unregistered first so events
                    // aren't delivered twice.
                    if (packageCallback != null) {
                        try {
                            launcher.unregisterCallback(packageCallback);
                        } catch (Throwable ignored) {}
                    }

                    packageCallback = new PackageCallback(context);
                    launcher.registerCallback(packageCallback);
                }
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
    }

    /**
     * Unbinds from Sesame and unregisters the LauncherApps callback.
     */
    public static void shutdown(Context context) {
        try {
            context = context.getApplicationContext();
            try {
                // Throws, and is only logged, when no connection exists, for example on shutdown
                // without an earlier init or on a second shutdown.
                context.unbindService(connection);
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
            // Cleared before onDisconnect is called, so the callback already sees isServiceBound()
            // as false.
            service = null;
            if (connection != null && connection.getComplete() != null) {
                connection.getComplete().onDisconnect();
            }
            // With connection null, pending rebind runnables from BridgeServiceConnection and
            // onPackageChanged find no current connection and don't re-run init.
            connection = null;

            LauncherApps launcher = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if (launcher == null)
                return;
            if (packageCallback != null) {
                try {
                    launcher.unregisterCallback(packageCallback);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            IntegrationLog.error(t);
        }
    }

    /**
     * Holds the caller's SesameInitOnComplete and the application context, so it can call init
     * again on its own after a disconnect or a dead binding.
     */
    private static class BridgeServiceConnection implements ServiceConnection {
        private final Context appContext;
        private final SesameInitOnComplete complete;

        public BridgeServiceConnection(Context context, SesameInitOnComplete complete) {
            appContext = context.getApplicationContext();
            this.complete = complete;
        }

        public SesameInitOnComplete getComplete() {
            return complete;
        }

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            try {
                // Turns the raw binder into the service interface and publishes it in the static
                // field, which makes the guarded methods usable.
                service = ninja.sesame.lib.bridge.v1_1.GGMXRmbppJbqdK6.GGMXRmbppJbqdK6_2.a770qySXstLd7wbQ(binder);
                // Follow-up work runs only when init received a non-null complete. Connections
                // started by PackageCallback pass null and only publish the service.
                if (complete != null) {
                    if (service != null) {
                        // Re-reads the preference because it may have changed while unbound, then
                        // notifies the caller before the initial sync.
                        IntegrationState.enabled = readIntegrationEnabled(appContext);
                        complete.onConnect();
                        // Pushes every package's shortcuts (null package) on the serial executor,
                        // then refreshes the package cache synchronously on this callback's
                        // thread, which is the main thread.
                        pushShortcutsAsync(appContext, null);
                        refreshPackageSet();
                    }
                    else
                        complete.onDisconnect();
                }
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            try {
                // Drops the old binding; the rebind below goes through init, which creates a fresh
                // connection.
                appContext.unbindService(this);
            } catch (Throwable ignored) {
            }
            // Attempt to rebind automatically if the service disconnects.
            try {
                // Cleared at once, so guarded methods return their empty results during the
                // 4-second wait.
                service = null;
                // After 4000 ms on the main looper, init runs again only if still unbound and this
                // object is still the current connection. A newer init or a shutdown in the
                // meantime cancels it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only rebind if a new service isn't already bound.
                        if (!isServiceBound() && connection == BridgeServiceConnection.this)
                            init(appContext, complete);
                    }
                }, 4000L);
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }

        @Override
        public void onBindingDied(ComponentName cn) {
            try {
                appContext.unbindService(this);
            } catch (Throwable ignored) {
            }
            // Attempt to rebind automatically if the binding dies.
            try {
                // Same recovery as onServiceDisconnected, but with an 8000 ms delay.
                service = null;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only rebind if a new binding isn't already present.
                        if (!isServiceBound() && connection == BridgeServiceConnection.this)
                            init(appContext, complete);
                    }
                }, 8000L);
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }

        @Override
        public void onNullBinding(ComponentName cn) {
            // The binding is dropped and the service cleared, but unlike the two callbacks above,
            // no rebind is scheduled.
            try {
                appContext.unbindService(this);
            } catch (Throwable ignored) {
            }
            try {
                service = null;
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }
    }

    /**
     * Fetches suggestions for a SearchResults that search has already returned, then delivers that
     * same object to the callback.
     */
    private static class SuggestTask extends AsyncTask<Void, Void, Void> {
        private final SearchResults results;
        private final SuggestOnComplete callback;
        private final int maxSuggestions;

        public SuggestTask(SearchResults results, SuggestOnComplete callback, int maxSuggestions) {
            this.results = results;
            this.callback = callback;
            // Negative values map to unlimited, as in search. search only creates this task with a
            // positive limit.
            this.maxSuggestions = maxSuggestions < 0 ? Integer.MAX_VALUE : maxSuggestions;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (maxSuggestions == 0) {
                    return null;
                }
                // Re-checked on the pool thread because the binding can drop after search has
                // returned.
                if (!isServiceBound() || !IntegrationState.enabled) {
                    return null;
                }
                // Blocking remote call with the trimmed term. If it throws, suggestions stay
                // unchanged and the callback still runs.
                results.suggestions.addAll(service.kj8NJKRj9cdgesrAG2cOg3(results.queryTerm, maxSuggestions));
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, whether or not suggestions were added,
            // so the callback fires once per task even on failure.
            deliverResults(aVoid);
        }

        protected void deliverResults(Void aVoid) {
            try {
                // Exceptions from the caller's callback are logged instead of escaping onto the
                // main thread.
                callback.onComplete(results);
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }
    }

    /**
     * Collects this user's system shortcuts, for one package or for all, and sends them to the
     * service with icons and intents built for them.
     */
    private static class ShortcutPushTask extends AsyncTask<Void, Void, Void> {
        @SuppressLint("StaticFieldLeak")
        private final Context context;
        private final String packageName;

        public ShortcutPushTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // This only applies to Android 7.1.1+.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
                return null;

            try {
                LauncherApps launcher = (LauncherApps) context.getSystemService(
                        Context.LAUNCHER_APPS_SERVICE);
                ninja.sesame.lib.bridge.v1_1.GGMXRmbppJbqdK6 service = SesameIntegration.getService();

                // Checked on the worker thread: bound, enabled, a non-null service snapshot and
                // shortcut host permission, without which getShortcuts would throw. A null
                // LauncherApps throws here and is logged.
                if (!isServiceBound() || !IntegrationState.enabled
                        || service == null || !launcher.hasShortcutHostPermission())
                    return null;

                final LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
                query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
                // A null or empty package leaves the query unrestricted, so all packages are
                // pushed, as in the push from onServiceConnected.
                if (!TextUtils.isEmpty(packageName)) {
                    query.setPackage(packageName);
                }

                List<ShortcutInfo> rawShortcuts = launcher.getShortcuts(
                        query, Process.myUserHandle());
                // Only null stops here; an empty list continues to the builders.
                if (rawShortcuts == null) {
                    return null;
                }

                final int len = rawShortcuts.size();
                // Converted to an array for the Bundle and the RelayHelper builders.
                final ShortcutInfo[] shortcuts = rawShortcuts.toArray(new ShortcutInfo[len]);
                final String[] icons = RelayHelper.buildIcons(context, shortcuts, packageName);
                final String[] intents = RelayHelper.buildIntents(context, shortcuts);
                // If either builder returns null, nothing is sent.
                if (icons == null || intents == null) {
                    return null;
                }

                Bundle args = new Bundle();
                args.putParcelableArray("shortcuts", shortcuts);
                args.putStringArray("icons", icons);
                args.putStringArray("intents", intents);

                // packageName is passed as given, so it is null for a full push.
                service.ZMYEQGK9HWyJNUztBeP(packageName, args);
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
            return null;
        }
    }

    /**
     * Forwards LauncherApps package and shortcut events to the service, and re-runs init when the
     * Sesame package appears or changes while unbound.
     */
    private static class PackageCallback extends LauncherApps.Callback {
        private final Context appContext;

        public PackageCallback(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public void onPackageRemoved(String pkgName, UserHandle user) {
            try {
                // Every package event calls the same service method with the affected package
                // name.
                if (isServiceBound() && IntegrationState.enabled && SesameIntegration.getService() != null) {
                    SesameIntegration.getService().UuhH3qO6saPmwxwTp2ZjzDXd(pkgName);
                }
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }

        @Override
        public void onPackageAdded(String pkgName, UserHandle user) {
            try {
                // A freshly installed Sesame while unbound triggers init with no completion
                // callback, so a later connect only sets the service field.
                if (TextUtils.equals(pkgName, "ninja.sesame.app.edge") && !isServiceBound()) {
                    SesameIntegration.init(appContext, null);
                }

                // The added package itself is then forwarded if a binding exists.
                if (isServiceBound() && IntegrationState.enabled && SesameIntegration.getService() != null) {
                    SesameIntegration.getService().UuhH3qO6saPmwxwTp2ZjzDXd(pkgName);
                }
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }

        @Override
        public void onPackageChanged(String pkgName, UserHandle user) {
            try {
                if (TextUtils.equals(pkgName, "ninja.sesame.app.edge")) {
                    // While unbound, a retry is scheduled 16000 ms later instead of binding at
                    // once.
                    if (!isServiceBound()) {
                        // Retry the init after a delay if Sesame changed while we're unbound.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Retries only if still unbound and init has run with no shutdown
                                // since, because shutdown leaves connection null.
                                if (!isServiceBound() && connection != null) {
                                    init(appContext, null);
                                }
                            }
                        }, 16000L);
                    }
                }

                if (isServiceBound() && IntegrationState.enabled && SesameIntegration.getService() != null) {
                    SesameIntegration.getService().UuhH3qO6saPmwxwTp2ZjzDXd(pkgName);
                }
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }

        @Override
        public void onPackagesAvailable(String[] packages, UserHandle user, boolean replacing) {
            try {
                List<String> packageList = Arrays.asList(packages);
                // For example, a batch of ["a.b", "ninja.sesame.app.edge"] while unbound triggers
                // init before the packages are forwarded.
                if (packageList.contains("ninja.sesame.app.edge") && !isServiceBound()) {
                    SesameIntegration.init(appContext, null);
                }

                ninja.sesame.lib.bridge.v1_1.GGMXRmbppJbqdK6 service = SesameIntegration.getService();
                if (isServiceBound() && IntegrationState.enabled && service != null) {
                    // One service call per package in the batch.
                    for (String pkg : packages) {
                        service.UuhH3qO6saPmwxwTp2ZjzDXd(pkg);
                    }
                }
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }

        @Override
        public void onPackagesUnavailable(String[] packages, UserHandle user, boolean replacing) {
            try {
                ninja.sesame.lib.bridge.v1_1.GGMXRmbppJbqdK6 service = SesameIntegration.getService();
                if (isServiceBound() && IntegrationState.enabled && service != null) {
                    // Unavailable packages go through the same service method as available ones.
                    for (String pkg : packages) {
                        service.UuhH3qO6saPmwxwTp2ZjzDXd(pkg);
                    }
                }
            } catch (Throwable t) {
                IntegrationLog.error(t);
            }
        }

        @Override
        public void onShortcutsChanged(String pkgName, List<ShortcutInfo> shortcuts, UserHandle user) {
            // Pushes only this package's shortcuts, on the serial executor, and only if bound and
            // enabled at that moment.
            SesameIntegration.pushShortcutsAsync(appContext, pkgName);
        }
    }
}
