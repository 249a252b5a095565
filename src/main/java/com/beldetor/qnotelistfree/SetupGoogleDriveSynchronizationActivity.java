package com.beldetor.qnotelistfree;

import app.drivesync.DriveSyncUtils;
import app.drivesync.SyncStatus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetor.qnotelistfree.background.NotelistManualSyncBackgroundService;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches the Google Drive synchronization on for a Google account of the device, or off
 */
public class SetupGoogleDriveSynchronizationActivity extends SyncAwareNotelistActivity {

    private static final String AUTHORITY = "com.beldetor.qnotelistfree.provider.DataProvider";
    private static final long SYNC_PERIOD_SECONDS = 24L * 60 * 60;

    private final List<String> accountNames = new ArrayList<>();

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_drive_sync_setup);
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.drive_sync_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView accountList = findViewById(R.id.drive_sync_accounts);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the synchronization is a pro feature
                if (!getPrefs().isSynchronizationUnlocked(SetupGoogleDriveSynchronizationActivity.this)) {
                    showUpgradeHelp();
                    return;
                }
                enableSync(accountNames.get(position));
            }
        });
        findViewById(R.id.drive_sync_disable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriveSyncUtils.disableSync(SetupGoogleDriveSynchronizationActivity.this,
                        DriveSyncUtils.createSyncAccount2(SetupGoogleDriveSynchronizationActivity.this));
                refreshViews();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshViews();
    }

    private void refreshViews() {
        accountNames.clear();
        for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
            accountNames.add(account.name);
        }
        ListView accountList = findViewById(R.id.drive_sync_accounts);
        accountList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, accountNames));

        TextView status = findViewById(R.id.drive_sync_status);
        boolean enabled = SyncStatus.isSyncAccountSet(this);
        if (enabled) {
            status.setText(SyncStatus.getSyncAccount(this) + "\n" + getString(R.string.setup_last_sync_completed)
                    + " " + SyncStatus.getLastSuccessfulSyncText(this, false));
        } else if (accountNames.isEmpty()) {
            status.setText(R.string.drive_sync_no_account);
        } else {
            status.setText(R.string.drive_sync_choose_account);
        }
        findViewById(R.id.drive_sync_disable).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void enableSync(String accountName) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("preference_google_drive_sync_account", accountName).commit();
        Account account = DriveSyncUtils.createSyncAccount2(this);
        if (account != null) {
            ContentResolver.setIsSyncable(account, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, SYNC_PERIOD_SECONDS);
        }
        DriveSyncUtils.markSettingsSyncNeeded(this);

        Intent intent = new Intent(this, NotelistManualSyncBackgroundService.class);
        intent.setAction("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC");
        NotelistManualSyncBackgroundService.launchWork(this, intent);
        refreshViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
