/*
 * Each sync run builds a new DriveSyncManager from the adapter's context and resolver and calls
 * synchronize(false, null). The account, extras, authority, provider client and sync result passed
 * in are not used.
 */
package app.drivesync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Obtained once in the constructor and shared by every sync run of this adapter.
     */
    ContentResolver contentResolver;
    private final Context context;
    
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
            String authority, ContentProviderClient provider, SyncResult syncResult) {
        // A new manager is made for every sync, so no manager state carries over between runs.
        DriveSyncManager manager = new DriveSyncManager(context, contentResolver);
        manager.synchronize(false, null);
    }
}
