/*
 * Shows a message that sync is off. OK opens the drive sync screen, and discard shows an info
 * dialog. Both then save the confirmed status through the base class, and the saveStatus override
 * also records the current time. Callers can measure time since then with getTimeSinceLastShown.
 */
package com.beldetor.qnotelistfree.messages;

import app.dialog.InfoDialog2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldetor.qnotelistfree.R;

import app.notes2.ActivityLauncher;

import java.util.Calendar;

/**
 * A message notifying the user that synchronization is not enabled.
 */
public class SyncNotEnabledMessage extends BaseMessageView {

    public static String statusKey = "sync_not_enabled_message_status";
    public static String lastShownDateKey = "sync_not_enabled_message_last_shown_date";

    public SyncNotEnabledMessage(Context context) {
        super(context);
    }

    /**
     * Returns the absolute difference in milliseconds, so it is never negative even if the stored
     * time is ahead of the clock. For example, stored 5000 and now 4000 gives 1000. If nothing has
     * been stored, the default 0 makes the result the full current epoch time.
     */
    public static long getTimeSinceLastShown(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        long storedTimeInMillis =  sharedPreferences.getLong(lastShownDateKey, 0);
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

        return Math.max(currentTimeInMillis, storedTimeInMillis)
                - Math.min(currentTimeInMillis, storedTimeInMillis);
    }


    @Override
    protected void onDiscard() {
        InfoDialog2 infoDialog = new InfoDialog2();
        // The dialog is shown before super.onDiscard() saves the status and lets the container
        // remove this view.
        infoDialog.showInfoDialog(getContext());
        super.onDiscard();
    }

    @Override
    protected void onOk() {
        ActivityLauncher.openDriveSync(getContext());
        super.onOk();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_sync_not_enabled;
    }

    @Override
    protected String getStatusPreferenceName() {
        return statusKey;
    }

    @Override
    protected void saveStatus(int state) {
        // The status is written first with its own editor, and the timestamp follows in a second
        // apply(). The timestamp is written only for STATE_CONFIRMED, which both buttons save, so
        // STATE_DISCARDED or STATE_NEW leave it unchanged.
        super.saveStatus(state);
        // once the message is confirmed, remember the current date
        if (state == BaseMessageView.STATE_CONFIRMED) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
            editor.putLong(lastShownDateKey, currentTimeInMillis);

            editor.apply();
        }
    }

}
