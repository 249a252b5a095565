/*
 * Fallback AppSet id source that keeps an app-scoped random id in private preferences. Each
 * request returns the stored id or makes a new one and records when it was last used; getDeadline
 * adds the expiry span to that time, and fireTimeout erases both values so the next request makes
 * a fresh id.
 */
package app.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Fallback id provider: an app-scoped id kept in this app's preferences. The id expires when it
 * has not been asked for within EXPIRY_MILLIS (TimeoutRunnable clears it past the deadline).
 */
final class TimeoutTracker implements AppSetIdClient {
    /**
     * 390 days in milliseconds, 33,696,000,000; the 390L keeps the product in long arithmetic,
     * since it overflows an int.
     */
    private static final long EXPIRY_MILLIS = 390L * 24 * 60 * 60 * 1000;
    private static TimeoutTracker instance;
    private final Context context;

    private TimeoutTracker(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls still create one instance; it keeps the application
     * context, and later calls ignore their context argument.
     */
    static synchronized AppSetIdClient createFallback(Context context) {
        if (instance == null) {
            instance = new TimeoutTracker(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public final Task<AppSetIdInfo> getAppSetIdInfo() {
        SharedPreferences prefs = getPrefs(context);
        String id = prefs.getString("app_set_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        // The id is written back with the current time on every call, so each request pushes the
        // deadline out again; apply writes in the background.
        prefs.edit().putString("app_set_id", id).putLong("app_set_id_last_used", DefaultClock.getInstance().currentTimeMillis()).apply();
        // The result is an already completed Task.
        return Tasks.forResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
    }

    /**
     * Time after which the stored id expires, or -1 when none is stored.
     */
    final long getDeadline() {
        long lastUsed = getPrefs(context).getLong("app_set_id_last_used", -1L);
        // For example, last used at 1,000 gives 1,000 + 33,696,000,000; -1 means nothing is
        // stored.
        return lastUsed == -1L ? -1L : lastUsed + EXPIRY_MILLIS;
    }

    static Context takeTimeoutCallback(TimeoutTracker owner) {
        return owner.context;
    }

    static void fireTimeout(Context context) {
        // Both keys are removed together, so getDeadline returns -1 until the next request.
        getPrefs(context).edit().remove("app_set_id").remove("app_set_id_last_used").apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE);
    }
}
