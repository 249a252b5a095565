package com.beldetor.qnotelistfree;

import app.notes.PasswordSetupFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * Requires the password to be unlocked. Otherwise it shows the locked message and closes before
 * any fragment is added.
 */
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

  private void showPasswordFragment() {
    Fragment fragment = new PasswordSetupFragment();
    Bundle arguments = new Bundle();
    fragment.setArguments(arguments);
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
  }
}
