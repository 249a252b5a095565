/*
 * Shows an ImportFragment in the fragment container under a fixed title; Up finishes the activity.
 */
package com.beldetor.qnotelistfree;

import app.notes.ImportFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * Activity for importing a folder
 */
public class ImportFolderActivity extends SyncAwareNotelistActivity {

  @Override
  protected void setupMessageView() {
    setContentView(R.layout.activity_backuplist);
  }

  @Override
  protected CharSequence getTitleText() {
    return "Import folder";
  }

  /**
   * The fragment is added only on a fresh start; after recreation the fragment manager restores
   * the existing one, and adding again would stack a second copy.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      showImportFragment();
    }
  }

  private void showImportFragment() {
    Fragment fragment = new ImportFragment();
    Bundle arguments = new Bundle();
    fragment.setArguments(arguments);
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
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
}
