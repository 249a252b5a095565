/*
 * Settings screen for the app lock that shows a PinFragment only after two checks in onCreate
 * pass. First, the app lock must be unlocked in the stored pro state or a lock password must
 * already exist; otherwise the subscription screen is opened instead. Second, a master password
 * must exist, or a short toast asks the user to choose one. Either failure finishes the activity
 * before any fragment is added.
 */
package com.beldetor.qnotelistfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import app.notes.PinFragment;
import app.notes2.AppLock;
import app.notes2.PasswordStore;
import app.notes2.ProState;

public class AppLockPreferencesActivity extends SyncAwareNotelistActivity {

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.pref_applock_screen_title);
    }

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_acvitity_applock);
    }

    @Override
    protected boolean shouldLaunchLockScreen() {
        // we're already on a lock screen..
        return false;
    }

    private void showPreferencesFragment() {
        PinFragment fragment = new PinFragment();

        Bundle arguments = new Bundle();

        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();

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
        // A new ProState holds nothing useful until loadState runs, so it is loaded before
        // isAppLockUnlocked is read.
        ProState proState = new ProState();
        proState.loadState(this);

        // open preference page to buy pro if required
        if (proState.isAppLockUnlocked() || AppLock.hasPassword(AppLockPreferencesActivity.this)) {

        } else {
            // The upgrade screen is started first; finishing then keeps this screen off the back
            // stack.
            showUpgradeHelp();
            finish();
            return;
        }

        if (!PasswordStore.hasMasterPassword(this)) {
            Toast.makeText(this, getString(R.string.pref_applock_choose_master_pwd), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Reached only when both checks have passed.
        showPreferencesFragment();
    }

    @Override
    public void showUpgradeHelp() {
        Intent launchPreferencesIntent = new Intent().setClass(AppLockPreferencesActivity.this, ProSubscriptionActivity.class);
        startActivity(launchPreferencesIntent);
    }

}
