/*
 * Runs a manual Drive sync as a queued background job and reports progress by local broadcast,
 * with an integer status extra. Status 1 is sent at the start. Status 2 is sent when the sync
 * reports failure or throws. Status 0 is always sent last. A failed sync therefore delivers 1,
 * then 2, then 0, so listeners should treat 0 as "finished" and rely on a preceding 2 to tell
 * failure apart.
 */
package com.beldetor.qnotelistfree.background;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.drivesync.DriveSyncManager;

public class NotelistManualSyncBackgroundService extends JobIntentService {

    /**
     * Only the manual-sync action passes this filter, and other actions are ignored.
     */
    private final IntentFilter actionFilter;

    public NotelistManualSyncBackgroundService() {
        actionFilter = new IntentFilter();
        actionFilter.addAction("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC");
    }

    public static void launchWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, NotelistManualSyncBackgroundService.class, 1002, intent);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process see
     * it.
     */
    private void sendSyncStatus(int status) {
        Intent finishIntent = new Intent("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_BROADCAST")
                .putExtra("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_STATUS",
                        status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
    }

    private void performSync() {
        try {
            // 1 = started
            sendSyncStatus(1);

            ContentResolver contentResolver = getContentResolver();
            DriveSyncManager driveSyncManager = new DriveSyncManager(this, contentResolver);

            // A false success flag sends 2 but does not stop the final 0.
            if (!driveSyncManager.synchronize(false, null).success) {
                // 2 = failed
                sendSyncStatus(2);
            }
        } catch (Exception e) {
            // Any exception, including one from the start broadcast, becomes status 2. The 0 after
            // the try still follows.
            sendSyncStatus(2);
        }

        // 0 = done
        sendSyncStatus(0);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        if (actionFilter.matchAction(action)) {
            if ("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC".equals(action)) {
                performSync();
            }
        }
    }
}
