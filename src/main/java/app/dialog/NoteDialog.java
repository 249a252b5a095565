/*
 * Shows one note read from the content provider by id, title as the dialog title and text as the
 * message. Open hands the id to ActivityLauncher.openEditNote, Cancel just closes.
 */
package app.dialog;

import android.app.AlertDialog.Builder;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.net.Uri;

import com.beldetor.qnotelistfree.R;

import app.notes2.ActivityLauncher;
import contract.NoteUris;

/**
 * Shows one note's title and text, with a button that opens it in the editor.
 */
public class NoteDialog {

    private final long noteId;

    public NoteDialog(long noteId) {
        this.noteId = noteId;
    }

    public void show(final Context context) {
        Uri uri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);
        // Stay empty when the query returns no cursor or no row, so the dialog still shows.
        String title = "";
        String text = "";
        // Column indexes 0 and 1 below depend on this projection order.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"title", "textcontent"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(0);
                    text = cursor.getString(1);
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading fails.
                cursor.close();
            }
        }
        new Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.open, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityLauncher.openEditNote(context, noteId, false);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
}
