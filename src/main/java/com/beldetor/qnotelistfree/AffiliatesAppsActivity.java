/*
 * Themed screen that fills its list container with an ItemListFragment and records in the default
 * shared preferences that it has been opened. The layout is set in setupMessageView before the
 * fragment is placed, because the transaction targets R.id.list_container inside that layout. The
 * home button finishes the activity, and other menu items go to the parent.
 */
package com.beldetor.qnotelistfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import app.notes.ItemListFragment;
import app.ui.ThemedActivity;

public class AffiliatesAppsActivity extends ThemedActivity {

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.more_apps);
    }

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_affiliates_apps);
        showAffiliatesFragment();
    }

    private void showAffiliatesFragment() {
        ItemListFragment fragment = new ItemListFragment();
        // The fragment gets an empty arguments bundle, so no keys are passed to it.
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.list_container, fragment).commit();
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

        // remember that the more apps screen has been shown
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        prefs.putBoolean("more_apps_shown", true);
        // apply writes asynchronously, so the flag is readable at once but may reach disk later.
        prefs.apply();
    }


}
