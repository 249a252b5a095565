/*
 * Support-only settings screen that asks for a code in a dialog each time it is created, before
 * showing a DebugPreferenceFragment. The entered text is lowercased and kept in supportCode, which
 * getSupportCode returns. A match with one of three fixed codes shows the fragment; any other
 * text, or Cancel, finishes the activity.
 */
package com.beldetor.qnotelistfree;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.notes.DebugPreferenceFragment;

public class AppPreferencesDebugActivity extends SyncAwareNotelistActivity {

    /**
     * Empty until OK is pressed; after that it holds the lowercased entry whether or not that
     * entry matched.
     */
    private String supportCode = "";

    @Override
    protected void setupMessageView() {
        super.setupMessageView();
        setContentView(R.layout.activity_preferences);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }

    private void showDebugFragment() {
        DebugPreferenceFragment fragment = new DebugPreferenceFragment();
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
        setTitle("Debug settings");

        final EditText input = new EditText(this);
        // The fragment container stays empty while this dialog is up and is filled only when a
        // code matches.
        new AlertDialog.Builder(this)
                .setTitle("Debug settings")
                .setMessage("Debug settings are for support only.\n" +
                        "Please enter support code")
                .setView(input)

                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        Editable value = input.getText();
                        // Lowercasing makes the check ignore case, so an entry typed in capitals
                        // still matches the lowercase codes.
                        supportCode = value.toString().toLowerCase();
                        // only known support codes open the debug settings
                        if (
                                supportCode.equals("dbg194support")
                                        || supportCode.equals("dbg475support")
                                        || supportCode.equals("dbg9384rs#dev")
                        ) {
                            showDebugFragment();
                        } else {
                            finish();
                        }


                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();

    }

    /**
     * Returns an empty string until the dialog has been confirmed with OK.
     */
    public String getSupportCode() {
        return supportCode;
    }
}
