package app.drivesync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A sync session is a random UUID plus its creation time in epoch milliseconds, persisted in the
 * default shared preferences so it survives across components.
 */
public class SyncSession {
    //----------------------------------------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------------------------------------
    private String sessionId;
    private long sessionDateTime;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------
    /* The constructor creates a new unique synchronization session with a date and time,
     * which will expire after 45 Minutes. */
    public SyncSession() {
        // The no-argument constructor always gets a fresh ID and the current time; the
        // two-argument constructor restores a stored session unchanged.
        resetSession();
    }

    public SyncSession(String sessionId, long sessionDateTime) {
        this.sessionId = sessionId;
        this.sessionDateTime = sessionDateTime;
    }

    //----------------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------------
    /* Private method. It resets session ID and acquisition date-time. */
    private void resetSession() {
        sessionId = UUID.randomUUID().toString();
        sessionDateTime = System.currentTimeMillis();
    }

    //----------------------------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------------------------
    /* The method starts a new synchronization session by storing a new instance into the shared
     * preferences. */
    public static synchronized SyncSession startNewSession(Context context) {
        SyncSession sessionData = new SyncSession();
        // retrieve shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = prefs.edit();
        // store a new instance of synchronization data
        prefEdit.putString("preference_google_drive_sync_sync_session_id", sessionData.getSessionId());
        prefEdit.putLong("preference_google_drive_sync_session_date_time", sessionData.getSessionDateTime());
        // The write is synchronous through commit, so a loadSession call that runs right after
        // this one sees the new ID.
        prefEdit.commit();
        // return the instance
        return sessionData;
    }

    /* The method loads the stored instance of synchronization data and returns it. */
    public static synchronized SyncSession loadSession(Context context) {
        // retrieve shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // retrieve the session id
        String sessionId = prefs.getString(
                "preference_google_drive_sync_sync_session_id", "");
        // retrieve the session date
        long sessionDateTime = prefs.getLong(
                "preference_google_drive_sync_session_date_time", 0);
        // if not empty or not 'null'
        if (!sessionId.equals("") && sessionDateTime != 0)
            return new SyncSession(sessionId, sessionDateTime);
        else
            return null;
    }

    /**
     * This blanks the session rather than removing the keys, and loadSession treats an empty ID or
     * a zero time as no session.
     */
    public static synchronized void clearSession(Context context) {
        // retrieve shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = prefs.edit();
        // clear the instance of synchronization data
        prefEdit.putString("preference_google_drive_sync_sync_session_id", "");
        prefEdit.putLong("preference_google_drive_sync_session_date_time", 0);
        prefEdit.commit();
    }

    //----------------------------------------------------------------------------------------------
    // Getters and state checks
    //----------------------------------------------------------------------------------------------
    public long getSessionDateTime() {
        return sessionDateTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // Taking the absolute difference makes a creation time in the future, for example after a
        // clock change, count as elapsed time as well, so it can still expire.
        long elapsed = Math.max(now, getSessionDateTime()) - Math.min(now, getSessionDateTime());
        // toMinutes truncates, so a session expires only from 46 whole minutes on; for example, 45
        // min 59 s gives 45, which is not expired.
        return TimeUnit.MILLISECONDS.toMinutes(elapsed) > 45;
    }

    public boolean isStoredSessionValid(Context context) {
        long now = System.currentTimeMillis();
        long elapsed = Math.max(now, getSessionDateTime()) - Math.min(now, getSessionDateTime());
        // This uses the same 46-minute threshold as isExpired, so both methods agree on when a
        // session becomes old.
        if (TimeUnit.MILLISECONDS.toMinutes(elapsed) > 45) {
            // this session is older than 45 minutes: it is only valid
            // if the session stored in the shared preferences has the
            // same session ID
            String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "preference_google_drive_sync_sync_session_id", "");
            // An empty stored ID means the session was cleared, and an old session is never valid
            // then, even if its own ID is empty.
            return (!sessionId.equals("") && sessionId.equals(this.sessionId));
        } else
            // this session is not older than 45 minutes:
            // valid regardless of the stored session ID
            return true;
    }
}
