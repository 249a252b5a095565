/*
 * Main settings screen: it uses the preferences layout with its toolbar as the action bar, titles
 * itself with the settings string, and puts a SettingsFragment in the fragment container. It also
 * exposes canUseAppLock, which combines the trial state with the stored app lock unlock.
 */
package com.beldetor.qnotelistfree;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.notes.SettingsFragment;

public class AppPreferencesActivity extends SyncAwareNotelistActivity {

    @Override
    protected void setupMessageView() {
        // The parent's setup runs first; this layout is set next so the toolbar lookup below finds
        // its view.
        super.setupMessageView();
        setContentView(R.layout.activity_preferences);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }

    /**
     * The app lock comes with the pro features or its own upgrade
     */
    public boolean canUseAppLock() {
        // True during an active trial even if the app lock was never bought; otherwise the stored
        // unlock decides.
        return isTrialActive() || getPrefs().isAppLockUnlocked();
    }

    private void showPreferencesFragment() {
        SettingsFragment fragment = new SettingsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Action bar's home icon has been clicked
            case android.R.id.home:
                // finish this activity and go back in the activity history
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.action_settings));
        showPreferencesFragment();
    }

}
