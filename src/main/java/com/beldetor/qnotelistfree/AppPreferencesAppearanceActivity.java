/*
 * Appearance settings screen that uses the shared preferences layout and toolbar and places a
 * LanguageSettingsFragment in the fragment container, under the appearance category title. The
 * home button finishes the activity, and other menu items go to the parent.
 */
package com.beldetor.qnotelistfree;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.notes.LanguageSettingsFragment;

public class AppPreferencesAppearanceActivity extends SyncAwareNotelistActivity {

    @Override
    protected void setupMessageView() {
        super.setupMessageView();
        setContentView(R.layout.activity_preferences);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // setSupportActionBar must come after setContentView, since the toolbar is looked up in
        // this layout.
        setSupportActionBar(toolbar);
    }

    private void showAppearanceFragment() {
        LanguageSettingsFragment fragment = new LanguageSettingsFragment();
        getSupportFragmentManager().beginTransaction()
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
        setTitle(getString(R.string.pref_category_appearance));
        showAppearanceFragment();
    }


}
