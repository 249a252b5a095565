/*
 * Edits a folder's title and icon through the content resolver. onCreate fills the icon spinner
 * and, for ACTION_EDIT on a fresh start, loads the folder's current values from its URI. Saving
 * checks the title, then inserts into the folder list when no URI was given or updates the given
 * folder, and finishes with RESULT_OK.
 */
package com.beldetor.qnotelistfree;

import app.adapter.IconPickerAdapter;
import app.ui.ThemedActivity;

import contract.FolderUris;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Creates (ACTION_INSERT on the folders) or edits (ACTION_EDIT on a folder) the title and icon of
 * a folder
 */
public class EditFolderActivity extends ThemedActivity {

    /**
     * Column order matters, because the cursor reads the title at index 0 and the icon at index 1.
     */
    private static final String[] FOLDER_PROJECTION = new String[]{"title", "icon"};

    /**
     * Stays null for any action other than ACTION_EDIT, which makes saving insert a new folder.
     */
    private Uri folderUri = null;
    private EditText titleView;
    private Spinner iconSpinner;

    @Override
    protected void setupMessageView() {
        setContentView(R.layout.activity_edit_folder);
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(Intent.ACTION_EDIT.equals(getIntent().getAction())
                ? R.string.edit_folder_title : R.string.new_folder_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = findViewById(R.id.folder_title);
        iconSpinner = findViewById(R.id.folder_icon);
        iconSpinner.setAdapter(new IconPickerAdapter(this, android.R.layout.simple_spinner_item, IconPickerAdapter.ICON_INDEXES));

        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            folderUri = getIntent().getData();
            // Skipped on recreation so that the restored edits are not overwritten by the stored
            // values.
            if (savedInstanceState == null) {
                Cursor cursor = getContentResolver().query(folderUri, FOLDER_PROJECTION, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        titleView.setText(cursor.getString(0));
                        // An icon not found in ICON_INDEXES gives -1 and leaves the spinner at its
                        // default position.
                        int position = java.util.Arrays.asList(IconPickerAdapter.ICON_INDEXES).indexOf(cursor.getInt(1));
                        if (position >= 0) iconSpinner.setSelection(position);
                    }
                    cursor.close();
                }
            }
        }

        findViewById(R.id.folder_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFolder();
            }
        });
    }

    private void saveFolder() {
        String title = titleView.getText().toString().trim();
        // The title is trimmed first, so a blank title counts as empty and the activity stays
        // open.
        if (title.length() == 0) {
            titleView.setError(getString(R.string.folder_title_missing));
            return;
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Stores the icon value from ICON_INDEXES, not the spinner position.
        values.put("icon", IconPickerAdapter.ICON_INDEXES[iconSpinner.getSelectedItemPosition()]);
        if (folderUri == null) {
            getContentResolver().insert(FolderUris.CONTENT_URI, values);
        } else {
            // Only updates set modified_date here; an insert sends just the title and icon.
            values.put("modified_date", System.currentTimeMillis());
            getContentResolver().update(folderUri, values, null, null);
        }
        setResult(RESULT_OK);
        finish();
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
