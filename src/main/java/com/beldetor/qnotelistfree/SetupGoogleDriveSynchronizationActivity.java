/*
 * Turns Drive sync on or off and shows its state. updateViews runs on every resume and after each
 * switch. It picks the on or off group from whether a sync account is set; when sync is on, it
 * shows the status, the logs and Drive file counts from a background fetch. Enabling stores the
 * chosen or typed account name, registers automatic and periodic syncs for the authority and
 * starts a manual sync; disabling goes through DriveSyncUtils. At most one fetch is kept, because
 * each updateViews and onDestroy cancel the previous one.
 */
package com.beldetor.qnotelistfree;

import app.ui.ThemedActivity;
import app.drivesync.DriveSyncUtils;
import app.drivesync.SyncStatus;
import app.notes2.DriveSyncFetchTask;

import com.beldetor.qnotelistfree.background.NotelistManualSyncBackgroundService;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


/**
 * Activity for switching the Google Drive synchronization on or off and showing its state
 */
public class SetupGoogleDriveSynchronizationActivity extends ThemedActivity {

  /**
   * Content authority passed to every ContentResolver sync call below.
   */
  private static final String AUTHORITY = "com.beldetor.qnotelistfree.provider.DataProvider";
  // Seconds between two automatic synchronizations
  private static final long SYNC_INTERVAL = 60L * 60L;

  /**
   * Null when no fetch has been started or after cancelFetch.
   */
  private DriveSyncFetchTask fetchTask = null;

  @Override
  protected void setupMessageView() {
    setContentView(R.layout.activity_setup_drive_sync);
  }

  @Override
  protected CharSequence getTitleText() {
    return getString(R.string.setup_drive_sync_title);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    findViewById(R.id.setup_drive_sync_enable).setOnClickListener(enableClickListener);
    findViewById(R.id.setup_drive_sync_disable).setOnClickListener(disableClickListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshed on every resume, which also restarts the stats fetch.
    updateViews();
  }

  @Override
  protected void onDestroy() {
    // Cancels a running fetch so it does not keep working for a closed screen.
    cancelFetch();
    super.onDestroy();
  }

  private Account[] getGoogleAccounts() {
    return AccountManager.get(this).getAccountsByType("com.google");
  }

  /**
   * Shows the account picker while no account is set, otherwise the account, the last sync, the
   * Drive's counts and the logs.
   */
  private void updateViews() {
    boolean enabled = SyncStatus.isSyncAccountSet(this);
    findViewById(R.id.setup_drive_sync_off_group).setVisibility(enabled ? View.GONE : View.VISIBLE);
    findViewById(R.id.setup_drive_sync_on_group).setVisibility(enabled ? View.VISIBLE : View.GONE);
    // Cancels a fetch from an earlier call before possibly starting another, so only the newest
    // fetch is kept.
    cancelFetch();
    if (!enabled) {
      // A name is typed in only when the device has no Google account
      findViewById(R.id.setup_drive_sync_account_name).setVisibility(getGoogleAccounts().length == 0 ? View.VISIBLE : View.GONE);
      return;
    }

    ((TextView) findViewById(R.id.setup_drive_sync_status)).setText(getString(R.string.setup_drive_sync_status,
        SyncStatus.getSyncAccount(this), SyncStatus.getLastSuccessfulSyncText(this, false)));

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String log = "";
    // The error log ends with a newline so the warning section starts on its own line; when
    // neither log exists, the text stays empty and the view is hidden.
    if (SyncStatus.hasErrorLog(this))
      log += getString(R.string.setup_drive_sync_error_log) + "\n" + prefs.getString("preference_google_drive_sync_error_log", "") + "\n";
    if (SyncStatus.hasWarningLog(this))
      log += getString(R.string.setup_drive_sync_warning_log) + "\n" + prefs.getString("preference_google_drive_sync_warning_log", "");
    TextView logView = findViewById(R.id.setup_drive_sync_log);
    logView.setText(log);
    logView.setVisibility(log.length() > 0 ? View.VISIBLE : View.GONE);

    final TextView statsView = findViewById(R.id.setup_drive_sync_stats);
    statsView.setText(R.string.setup_drive_sync_fetching);
    fetchTask = new DriveSyncFetchTask(this, new DriveSyncFetchTask.FetchResultListener() {
      @Override
      public void onFetched(DriveSyncFetchTask.SyncFileStats fetchedStats, int errorCode) {
        // A null result means the fetch failed, so the error code is shown instead of the counts.
        if (fetchedStats != null) {
          statsView.setText(getString(R.string.setup_drive_sync_stats, fetchedStats.count, fetchedStats.otherCount,
              Formatter.formatFileSize(SetupGoogleDriveSynchronizationActivity.this, fetchedStats.totalSize)));
        } else {
          statsView.setText(getString(R.string.setup_drive_sync_fetch_failed, errorCode));
        }
      }
    });
    fetchTask.execute();
  }

  private void cancelFetch() {
    if (fetchTask != null) {
      fetchTask.cancel(true);
      fetchTask = null;
    }
  }

  /**
   * Stores the account, makes the sync account syncable with a periodic sync and starts the
   * first synchronization.
   */
  private void enableSync(String accountName) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    editor.putString("preference_google_drive_sync_account", accountName);
    // commit writes synchronously, so the name is stored before the sync set-up below.
    editor.commit();

    Account account = DriveSyncUtils.createSyncAccount2(this);
    // With no account, only the settings flag and the manual sync below run, and no periodic sync
    // is registered.
    if (account != null) {
      ContentResolver.setIsSyncable(account, AUTHORITY, 1);
      ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
      ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), SYNC_INTERVAL);
    }
    DriveSyncUtils.markSettingsSyncNeeded(this);

    Intent intent = new Intent(this, NotelistManualSyncBackgroundService.class);
    intent.setAction("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC");
    // Starts one synchronization right away rather than waiting for the first periodic run.
    NotelistManualSyncBackgroundService.launchWork(this, intent);

    Toast.makeText(this, R.string.setup_drive_sync_enabled, Toast.LENGTH_SHORT).show();
    // Redraws with the account now set, which shows the on group and starts a fetch.
    updateViews();
  }

  private final View.OnClickListener enableClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Account[] accounts = getGoogleAccounts();
      // With no Google account on the device, the name typed into the text field is used; an empty
      // name only shows a toast.
      if (accounts.length == 0) {
        String accountName = ((EditText) findViewById(R.id.setup_drive_sync_account_name)).getText().toString().trim();
        if (accountName.length() == 0) {
          Toast.makeText(SetupGoogleDriveSynchronizationActivity.this, R.string.setup_drive_sync_no_account, Toast.LENGTH_SHORT).show();
        } else {
          enableSync(accountName);
        }
        return;
      }
      // Account names become the dialog items, and the chosen index maps back to the same name.
      final String[] names = new String[accounts.length];
      for (int i = 0; i < accounts.length; i++) {
        names[i] = accounts[i].name;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(SetupGoogleDriveSynchronizationActivity.this);
      builder.setTitle(R.string.setup_drive_sync_choose_account);
      builder.setItems(names, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          enableSync(names[which]);
        }
      });
      builder.show();
    }
  };

  private final View.OnClickListener disableClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Gets the account from createSyncAccount2, the same call that enableSync registered syncs
      // on.
      DriveSyncUtils.disableSync(SetupGoogleDriveSynchronizationActivity.this,
          DriveSyncUtils.createSyncAccount2(SetupGoogleDriveSynchronizationActivity.this));
      Toast.makeText(SetupGoogleDriveSynchronizationActivity.this, R.string.setup_drive_sync_disabled, Toast.LENGTH_SHORT).show();
      // The redraw cancels any running fetch and shows the off group if SyncStatus no longer
      // reports an account.
      updateViews();
    }
  };
}
