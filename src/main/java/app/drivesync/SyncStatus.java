/*
 * Reads sync state from the default SharedPreferences: whether an account is set, the time since
 * the last successful sync and a formatted form of it, app settings, and whether error or warning
 * logs exist. Every method here only reads preferences, and checkSyncDate also shows a Toast when
 * an account is set and the last sync is stale. The static synchronized methods share the class
 * lock.
 */
package app.drivesync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.beldetor.qnotelistfree.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class SyncStatus {
    //----------------------------------------------------------------------------------------------
    // nested classes
    //----------------------------------------------------------------------------------------------
    public static class AppSettings {
        /**
         * loadAppSettings fills only promotionCode, inviteCount, inviteWidgetsUnlocked and
         * oldSynchronizationUnlocked, so the other fields keep these defaults.
         */
        public boolean hasAllProUpgrade = false;
        public boolean hasRemoveAdsUpgrade = false;
        public boolean hasMarkupUpgrade = false;
        public boolean hasWidgetsUpgrade = false;
        public boolean hasAppLockUpgrade = false;
        public String promotionCode = "";
        public boolean dropboxUnlocked = false;
        public int inviteCount = 0;
        public boolean inviteWidgetsUnlocked = false;
        public boolean oldSynchronizationUnlocked = false;
    }

    //----------------------------------------------------------------------------------------------
    // public methods
    //----------------------------------------------------------------------------------------------
    public static synchronized boolean isSyncAccountSet(Context context) {
        // A missing preference reads as "", so an account counts as set only when a non-empty
        // string is stored.
        return !getSyncAccount(context).equals("");
    }

    public static synchronized String getSyncAccount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "preference_google_drive_sync_account", "");
    }

    /**
     * 42L * 86400000L is 3,628,800,000 ms; the L suffixes keep the product in long arithmetic,
     * since it exceeds Integer.MAX_VALUE.
     */
    public static boolean isSyncStale(Context context) {
        // return true if the time since last synchronization is at least 42 days
        return getTimeSinceLastSync(context) >= 42L * 86400000L;
    }

    /**
     * Returns the absolute difference, so a future timestamp still gives a positive age. A missing
     * date reads as 0, which yields the milliseconds since the epoch and counts as stale.
     */
    public static long getTimeSinceLastSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastSuccessfullSyncDate = prefs.getLong("preference_google_drive_sync_last_successfull_sync_date", 0);

        // compute time since last synchronization in milliseconds
        Calendar nowCal = Calendar.getInstance();
        long now = nowCal.getTimeInMillis();

        return Math.max(now, lastSuccessfullSyncDate) - Math.min(now, lastSuccessfullSyncDate);
    }

    /**
     * Tells the user when the last successful sync of a set account is stale.
     */
    public static void checkSyncDate(Context context) {
        // With an account set but no sync ever stored, the message is built with the text "never".
        if (isSyncAccountSet(context) && isSyncStale(context))
            Toast.makeText(context, context.getString(R.string.sync_date_stale, getLastSuccessfulSyncText(context, false)), Toast.LENGTH_LONG).show();
    }

    public static synchronized String getLastSuccessfulSyncText(Context context, boolean compactOutput) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastSuccessfullSyncDate = prefs.getLong("preference_google_drive_sync_last_successfull_sync_date", 0);
        // A stored 0, or a missing key, is reported as never synced.
        if (lastSuccessfullSyncDate == 0)
            return "never";
        else {
            Calendar modDate = Calendar.getInstance();
            modDate.setTimeInMillis(lastSuccessfullSyncDate);
            DateFormat formatter;
            // The compact pattern drops the year; both patterns use the default locale's month
            // names.
            if (compactOutput)
                formatter = new SimpleDateFormat("d MMM, HH:mm");
            else
                formatter = new SimpleDateFormat("d MMM yyyy, HH:mm");
            return formatter.format(modDate.getTime());
        }
    }

    /**
     * Without a sync account nothing is read, and a fresh AppSettings with all defaults is
     * returned.
     */
    public static synchronized AppSettings loadAppSettings(Context context) {
        AppSettings settings = new AppSettings();
        if (isSyncAccountSet(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            settings.promotionCode = prefs.getString("preference_sync_app_settings_promotion_code", "");
            settings.inviteCount = prefs.getInt("preference_sync_app_settings_invite_count", 0);
            settings.inviteWidgetsUnlocked = prefs.getBoolean("preference_sync_app_settings_invite_widgets_unlocked", false);
            settings.oldSynchronizationUnlocked = prefs.getBoolean("preference_sync_app_settings_old_synchronization_unlocked", false);
        }
        return settings;
    }

    /**
     * A log counts as present only when its stored string is non-empty; a missing key reads as "".
     */
    public static boolean hasErrorLog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String errorLog = prefs.getString("preference_google_drive_sync_error_log", "");
        return !errorLog.equals("");
    }

    public static boolean hasWarningLog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String warningLog = prefs.getString("preference_google_drive_sync_warning_log", "");
        return !warningLog.equals("");
    }
}
