/*
 * Wraps an EditNoteFragment and keeps the note's folder. On a first start, onCreate builds the
 * fragment from the intent extras, adding the note URI and origState 0 for ACTION_EDIT with data
 * and origState 1 otherwise; it then builds a folder spinner in the action bar. The fragment reads
 * and writes the folder through getFolder and setFolder. It reports saves, deletes, finishing and
 * colour changes through the callbacks, which close the activity or apply the colour. Back and the
 * colour menu are forwarded to the fragment.
 */
package com.beldetor.qnotelistfree;

import app.adapter.SelectableListAdapter;
import app.notes.EditNoteFragment;
import app.notes2.FolderQuery;
import colorpicker.dialog.ColorPickerDialogFragment;
import com.beldetor.library.ColorResolver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;

/**
 * Hosts the note editor for ACTION_EDIT (a note), ACTION_INSERT (the notes) and shared text
 */
public class EditNoteActivity extends SyncAwareNotelistActivity implements EditNoteFragment.EditNoteCallbacks {

    /**
     * Holds -1 until a folder is set; once the spinner exists, setFolder replaces it with the
     * selected item's id.
     */
    private long folder = -1;

    private Spinner folderSpinner;

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_edit_note);
        super.setupMessageView();
    }

    /** The note's folder: a spinner of all folders in the action bar. */
    private class FolderSpinnerAdapter extends SelectableListAdapter {
        public FolderSpinnerAdapter(Context context, List folders) {
            super(context, R.layout.home_screen_spinner_selector_item, R.layout.home_screen_spinner_dropdown_item, folders);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        protected LayoutInflater createInflater() {
            // Uses the activity's inflater rather than one from the action bar's themed context.
            return getLayoutInflater();
        }
    }

    private void setupFolderSpinner() {
        List folders = new FolderQuery(this).getFolders(this, false, false, false, null, false, "");
        // With no folders, the action bar keeps its title and folderSpinner stays null, which
        // setFolder checks for.
        if (folders.size() == 0) return;
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        View customNav = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.home_screen_spinner, null);
        folderSpinner = (Spinner) customNav.findViewById(R.id.folderSpinner);
        folderSpinner.setAdapter(new FolderSpinnerAdapter(this, folders));
        // Called before the listener is attached, and it leaves folder equal to the selected
        // item's id, so the listener's id check ignores that first selection.
        setFolder(folder);
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only an actual change of folder marks the note as edited.
                if (id != folder) {
                    folder = id;
                    getEditNoteFragment().markDirty(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the custom view and hides the title: the mask names both flags, but only
        // DISPLAY_SHOW_CUSTOM is set.
        actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM,
                androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM | androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(customNav);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, the fragment manager restores the existing fragment together with the
        // arguments written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A copy, so adding keys does not alter the intent's own extras.
            Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            if (Intent.ACTION_EDIT.equals(intent.getAction()) && intent.getData() != null) {
                args.putString("Uri", intent.getData().toString());
                args.putInt("origState", 0);
            } else {
                // Any other action, including shared text, opens a new note, and the copied extras
                // carry whatever was sent.
                args.putInt("origState", 1);
            }
            EditNoteFragment fragment = new EditNoteFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment).commit();
        }
        // Runs on every creation, since a recreated activity has a new action bar.
        setupFolderSpinner();
    }

    /**
     * A recreated editor reopens the same note, knows its own auto-save copy and keeps the focus;
     * the restored fragment reads these from its arguments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes into the fragment's own arguments Bundle, which is kept with the fragment across
        // recreation, instead of into outState.
        EditNoteFragment fragment = getEditNoteFragment();
        if (fragment != null && fragment.getArguments() != null) {
            Bundle args = fragment.getArguments();
            if (fragment.getNoteUri() != null) {
                args.putString("Uri", fragment.getNoteUri().toString());
            }
            args.putLong("session_auto_save", fragment.getSessionAutoSaveId());
            args.putString("focus_edit", fragment.getFocusedFieldName());
            args.putInt("focus_edit_position", fragment.getSelectionPosition());
        }
        super.onSaveInstanceState(outState);
    }

    /** Leaving the editor saves a changed note; an unchanged one is discarded (a new one deleted). */
    @Override
    public void onBackPressed() {
        EditNoteFragment fragment = getEditNoteFragment();
        // With no fragment, or a finished one, back closes the activity normally.
        if (fragment == null || fragment.isFinished()) {
            super.onBackPressed();
        } else if (fragment.isDirty()) {
            fragment.saveAndClose();
        } else {
            fragment.discardNote();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_note_color, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** The note colour: a palette of the named colours; white (no name) clears it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_note_color) {
            // The Secondary palette in the same order as BackgroundColorPickerBuilder's, with
            // white placed in front.
            int[] colors = {getResources().getColor(android.R.color.white), getResources().getColor(R.color.blueSecondary),
                    getResources().getColor(R.color.cyanSecondary), getResources().getColor(R.color.deepPurpleSecondary),
                    getResources().getColor(R.color.indigoSecondary), getResources().getColor(R.color.lightBlueSecondary),
                    getResources().getColor(R.color.lightGreenSecondary), getResources().getColor(R.color.limeSecondary),
                    getResources().getColor(R.color.orangeSecondary), getResources().getColor(R.color.pinkSecondary),
                    getResources().getColor(R.color.tealSecondary)};
            ColorPickerDialogFragment picker = ColorPickerDialogFragment.createWithOptions(R.string.note_color, colors, 0, 4, false);
            picker.setListener(new ColorPickerDialogFragment.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    // The fragment receives the colour's name from ColorResolver rather than the
                    // integer value.
                    getEditNoteFragment().setFolderColor(ColorResolver.getColorName(EditNoteActivity.this, color));
                }

                @Override
                public void onMoreColorsClicked() {
                }
            });
            picker.show(getSupportFragmentManager(), "note_color");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private EditNoteFragment getEditNoteFragment() {
        return (EditNoteFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onPurchasesUpdated() {
        super.onPurchasesUpdated();
        EditNoteFragment fragment = getEditNoteFragment();
        // Skips the refresh while the fragment has no view, for example before its view is
        // created.
        if (fragment != null && fragment.getView() != null) {
            fragment.refreshMarkupBars();
        }
    }

    public void setReminderAdded(boolean added) {
        if (added) {
            // Notification permission is requested only when a reminder was added.
            requestNotificationPermission(true);
        }
    }

    public boolean isMarkupBarEnabled() {
        // Defaults to enabled when the preference has never been set.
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
        // RESULT_OK is reported only for a save; finishing and deleting leave the default result.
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

    /** Selects the folder in the spinner; an unknown folder (none chosen yet) keeps the spinner's one. */
    @Override
    public void setFolder(long aValue) {
        folder = aValue;
        if (folderSpinner == null) return;
        SelectableListAdapter adapter = (SelectableListAdapter) folderSpinner.getAdapter();
        int position = 0;
        // Scans every row; if several rows share the id, the last one wins. With no match the
        // position stays 0, so folder -1 selects the first row.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == aValue) position = i;
        }
        folderSpinner.setSelection(position);
        // folder becomes the selected row's id, so once the spinner exists getFolder returns an id
        // from the list.
        folder = adapter.getItemId(position);
    }
}
