// Replacement for the Sesame bridge library's SesameFrontend (ninja.sesame.lib.bridge.v1, not served here):
// only the members the launcher calls. It talks to the Sesame app (package ninja.sesame.app.edge) through the
// service, provider and intents that the bridge front end (app/purchase/SesameIntegration.java) names. When the
// Sesame app is not installed it reports it missing: init answers onDisconnect, the integration state is off,
// setIntegrationState completes with false, and every query is empty.
// The service's own query protocol is not part of this replacement, so the shortcut queries stay empty.
package ninja.sesame.lib.bridge.v1;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class SesameFrontend {
    private static final String TAG = "SesameFrontend";
    private static final String SESAME_PACKAGE = "ninja.sesame.app.edge";
    /** Sesame's integration provider: one row with the columns "package" and "enabled". */
    private static final Uri INTEGRATION_URI = Uri.parse("content://" + SESAME_PACKAGE + ".integration/integration");
    private static final String PREFS = "sesame_bridge";
    private static final String KEY_ENABLED = "isIntegrationEnabled";

    private static final AtomicInteger searchCounter = new AtomicInteger(0);
    private static IBinder service = null;
    private static Connection connection = null;

    private SesameFrontend() {
    }

    private static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SESAME_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean isConnected() {
        return service != null;
    }

    /** Binds to Sesame's bridge service; reports onDisconnect when Sesame is missing or won't bind. */
    public static void init(Context context, SesameInitOnComplete complete) {
        context = context.getApplicationContext();
        if (!isInstalled(context)) {
            if (complete != null) complete.onDisconnect();
            return;
        }
        try {
            Intent blank = new Intent("com.teslacoilsw.BLANK_ACTIVITY")
                    .setPackage(SESAME_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(blank);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "unable to resolve Intent for " + SESAME_PACKAGE);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
        try {
            if (connection != null) {
                try {
                    context.unbindService(connection);
                } catch (Throwable ignored) {}
            }
            connection = new Connection(complete);
            Intent intent = new Intent().setComponent(
                    new ComponentName(SESAME_PACKAGE, "ninja.sesame.lib.bridge.v1_1.SesameConnect"));
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                connection = null;
                if (complete != null) complete.onDisconnect();
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
            connection = null;
            if (complete != null) complete.onDisconnect();
        }
    }

    /** Unbinds from Sesame and reports onDisconnect. */
    public static void disconnect(Context context) {
        Connection current = connection;
        connection = null;
        service = null;
        if (current == null) return;
        try {
            context.getApplicationContext().unbindService(current);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
        if (current.complete != null) current.complete.onDisconnect();
    }

    /**
     * True when the integration is switched on here and Sesame's provider agrees. A missing Sesame app
     * gives false.
     */
    public static boolean getIntegrationState(Context context) {
        if (!prefs(context).getBoolean(KEY_ENABLED, true)) return false;
        if (!isInstalled(context)) return false;
        final String packageName = context.getPackageName();
        Uri uri = INTEGRATION_URI.buildUpon().appendQueryParameter("package", packageName).build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                String resultPkg = cursor.getString(cursor.getColumnIndexOrThrow("package"));
                if (!TextUtils.equals(packageName, resultPkg)) return false;
                return Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("enabled")));
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
        return false;
    }

    /**
     * Switches the integration on or off: Sesame's enable screen is asked with the package and the new state.
     * Completes with false when Sesame is missing or its screen can't be opened.
     */
    public static void setIntegrationState(Context context, boolean enable, IntegrationOnComplete complete) {
        boolean started = false;
        if (isInstalled(context)) {
            prefs(context).edit().putBoolean(KEY_ENABLED, enable).apply();
            Intent intent = new Intent("ninja.sesame.app.action.ENABLE_INTEGRATION")
                    .setPackage(SESAME_PACKAGE)
                    .putExtra("package", context.getPackageName())
                    .putExtra(KEY_ENABLED, enable)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                started = true;
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        }
        if (complete != null) complete.onComplete(started);
    }

    /** The ShortcutInfo Sesame maps a deep-link shortcut to; none without the service protocol. */
    public static ShortcutInfo getShortcutInfo(Context context, SesameShortcut shortcut) {
        return null;
    }

    public static List<SesameShortcut> getRecentApps(int limit) {
        return new ArrayList<>();
    }

    public static List<SesameShortcut> getRecentComponentShortcuts(ComponentName cn, boolean includeTempDeepLink,
            int limit) {
        return new ArrayList<>();
    }

    public static List<SesameShortcut> getRecentAppShortcuts(String packageName, boolean includeTempDeepLink,
            int limit) {
        return new ArrayList<>();
    }

    /** Returns the (empty) results of the search, numbered; no suggestions follow without the service. */
    public static SearchResults search(String term, int appLimit, int shortcutLimit, boolean hasQuickSearchOption,
            SuggestOnComplete suggestCallback, int suggestLimit) {
        SearchResults results = new SearchResults();
        results.iter = searchCounter.getAndIncrement();
        results.queryTerm = term.trim();
        return results;
    }

    /** Attaches a PendingIntent of this app as the "packageAuth" extra, so Sesame can tell who sent it. */
    public static Intent addPackageAuth(Context context, Intent intent) {
        try {
            intent.putExtra("packageAuth", PendingIntent.getActivity(
                    context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
        return intent;
    }

    /** Starts the first action that has an intent; false when not connected or nothing could start. */
    public static boolean runAction(Context context, List<ShortcutAction> actions) {
        if (!isConnected()) return false;
        for (ShortcutAction action : actions) {
            if (action == null || action.intent == null) continue;
            try {
                Intent intent = new Intent(action.intent)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                context.startActivity(intent);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, t);
                return false;
            }
        }
        return false;
    }

    /** Sesame's settings screen for the given package, or null when not connected. */
    public static Intent createAppConfigIntent(String packageName) {
        if (!isConnected()) return null;
        return new Intent("ninja.sesame.app.action.OPEN_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setPackage(SESAME_PACKAGE)
                .putExtra("package", packageName);
    }

    private static final class Connection implements ServiceConnection {
        final SesameInitOnComplete complete;

        Connection(SesameInitOnComplete complete) {
            this.complete = complete;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            if (complete != null) complete.onConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            if (complete != null) complete.onDisconnect();
        }
    }
}
