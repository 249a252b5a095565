/*
 * Bound service that exposes a single process-wide SyncAdapter. onCreate builds the adapter under
 * a static lock only if none exists yet, so later service instances reuse it, and onBind returns
 * that adapter's binder.
 */
package com.beldetor.qnotelistfree.backups;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.drivesync.SyncAdapter;

public class NotelistSyncService extends Service {
    private static SyncAdapter syncAdapter = null;

    private static final Object syncAdapterLock = new Object();

    @Override
    public IBinder onBind(final Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }
}
