/*
 * Shows PasswordSetupFragment for the master password, but only when all-pro or app lock is
 * unlocked or a master password already exists; otherwise a toast appears and the activity
 * finishes at once. Up finishes the activity.
 */
package com.beldetor.qnotelistfree;

import app.notes.PasswordSetupFragment;
import app.notes2.PasswordStore;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class MasterPasswordPreferencesActivity extends SyncAwareNotelistActivity {
  @Override
  protected void setupMessageView() {
    setContentView(R.layout.activity_passwordsetup);
  }

  @Override
  protected CharSequence getTitleText() {
    return getString(R.string.master_password_label);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When locked the activity finishes before any fragment is added, and the return keeps
    // showPasswordFragment from running on a finishing activity.
    if (!isPasswordUnlocked()) {
      showLockedMessage();
      finish();
      return;
    }

    showPasswordFragment();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * The master password is a pro or app lock feature; an existing password stays changeable
   */
  private boolean isPasswordUnlocked() {
    return getPrefs().isAllProUnlocked() || getPrefs().isAppLockUnlocked() || PasswordStore.hasMasterPassword(this);
  }

  private void showLockedMessage() {
    Toast.makeText(this, getString(R.string.master_password_locked), Toast.LENGTH_LONG).show();
  }

  private void showPasswordFragment() {
    Fragment fragment = new PasswordSetupFragment();
    Bundle arguments = new Bundle();
    fragment.setArguments(arguments);
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
  }
}
