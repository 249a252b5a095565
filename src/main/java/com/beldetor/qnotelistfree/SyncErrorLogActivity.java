package com.beldetor.qnotelistfree;

import app.ui.ThemedActivity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the error and warning logs of the synchronization, and clears them
 */
public class SyncErrorLogActivity extends ThemedActivity {

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_sync_error_log);
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.sync_log_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLogs();
        findViewById(R.id.sync_log_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(SyncErrorLogActivity.this).edit()
                        .putString("preference_google_drive_sync_error_log", "")
                        .putString("preference_google_drive_sync_warning_log", "")
                        .apply();
                finish();
            }
        });
    }

    private void showLogs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String errorLog = prefs.getString("preference_google_drive_sync_error_log", "");
        String warningLog = prefs.getString("preference_google_drive_sync_warning_log", "");
        ((TextView) findViewById(R.id.sync_log_text)).setText(
                (errorLog + "\n\n" + warningLog).trim());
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
