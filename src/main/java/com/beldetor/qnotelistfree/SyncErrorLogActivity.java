/*
 * Shows the stored Drive sync error log and warning log as one text and lets the user clear both.
 * onCreate wires up the clear button and calls showLog, which reads both logs from the default
 * preferences, joins them and enables or disables the button. Clearing writes empty logs and then
 * calls showLog again, so the screen always shows what is stored.
 */
package com.beldetor.qnotelistfree;

import app.ui.ThemedActivity;
import app.drivesync.DriveSyncManager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;


/**
 * Activity showing the Google Drive synchronization error and warning logs
 */
public class SyncErrorLogActivity extends ThemedActivity {

  @Override
  protected void setupMessageView() {
    setContentView(R.layout.activity_sync_error_log);
  }

  @Override
  protected CharSequence getTitleText() {
    return getString(R.string.sync_error_log_title);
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
    // The views looked up below must exist once super.onCreate returns, or findViewById gives null
    // here.
    super.onCreate(savedInstanceState);
    findViewById(R.id.sync_error_log_clear).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SyncErrorLogActivity.this).edit();
        editor.putString("preference_google_drive_sync_error_log", "");
        editor.putString("preference_google_drive_sync_warning_log", "");
        // Stores the current DriveSyncManager.warningLogCode next to the emptied logs.
        editor.putInt("preference_google_drive_sync_warning_log_code", DriveSyncManager.warningLogCode);
        // commit is synchronous, so showLog below reads the emptied logs.
        editor.commit();
        showLog();
      }
    });
    showLog();
  }

  private void showLog() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String errorLog = prefs.getString("preference_google_drive_sync_error_log", "");
    String warningLog = prefs.getString("preference_google_drive_sync_warning_log", "");
    // A blank line goes between the parts only when both exist: error "A" and warning "B" give
    // "A\n\nB", and a warning alone gives "B".
    String log = errorLog;
    if (warningLog.length() > 0)
      log += (log.length() > 0 ? "\n\n" : "") + warningLog;
    TextView logView = findViewById(R.id.sync_error_log_text);
    if (log.length() > 0)
      logView.setText(log);
    else
      logView.setText(R.string.sync_error_log_empty);
    // With nothing to show, the clear button is disabled.
    findViewById(R.id.sync_error_log_clear).setEnabled(log.length() > 0);
  }
}
