package com.beldetor.qnotelistfree;

import app.notes.EditNoteFragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Hosts the note editor for ACTION_EDIT (a note), ACTION_INSERT (the notes) and shared text
 */
public class EditNoteActivity extends SyncAwareNotelistActivity implements EditNoteFragment.EditNoteCallbacks {

    private long folder = -1;

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_edit_note);
        super.setupMessageView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            if (Intent.ACTION_EDIT.equals(intent.getAction()) && intent.getData() != null) {
                args.putString("Uri", intent.getData().toString());
                args.putInt("origState", 0);
            } else {
                args.putInt("origState", 1);
            }
            EditNoteFragment fragment = new EditNoteFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment).commit();
        }
    }

    private EditNoteFragment getEditNoteFragment() {
        return (EditNoteFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onPurchasesUpdated() {
        super.onPurchasesUpdated();
        EditNoteFragment fragment = getEditNoteFragment();
        if (fragment != null && fragment.getView() != null) {
            fragment.refreshMarkupBars();
        }
    }

    public void setReminderAdded(boolean added) {
        if (added) {
            requestNotificationPermission(true);
        }
    }

    public boolean isMarkupBarEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_markup_bar_enabled", true);
    }

    public boolean isMarkupUnlocked() {
        return isMarkupUpgraded();
    }

    public void startMarkupUnlock() {
        upgradeMarkup();
    }

    @Override
    public void onNoteFinished() {
        finish();
    }

    @Override
    public void onNoteDeleted() {
        finish();
    }

    @Override
    public void onNoteSaved() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onColorChanged(String aFolderColor) {
        applyThemeColor(aFolderColor);
    }

    @Override
    public long getFolder() {
        return folder;
    }

    @Override
    public void setFolder(long aValue) {
        folder = aValue;
    }
}
