/*
 * Looks up, off the UI thread, the non-permanently-deleted note row with a non-null auto_save_note
 * and the latest planned_date, and opens a NoteDialog for the value returned. The background step
 * returns 0 when no row matches or the context is gone. handleResult shows the dialog only for a
 * positive value, a task that was not cancelled and a context that is still alive.
 */
package app.notes2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.dialog.NoteDialog;
import contract.NoteUris;

import java.lang.ref.WeakReference;

public class LatestNoteTask extends AsyncTask<String, Void, Long> {
    private WeakReference contextRef;

    private final static String[] projection = { "_id",
            "auto_save_note" };

    public LatestNoteTask(Context context)
    {
        this.contextRef = new WeakReference(context);
    }

    @Override
    protected Long doInBackground(String... query)
    {
        return queryLatestNote(query);
    }

    protected Long queryLatestNote(String...query)
    {
        Context context = (Context) contextRef.get();
        if (context == null) return Long.valueOf(0);
        ContentResolver contentResolver = context.getContentResolver();
        // LIMIT 1 is appended to the sort order, so only the row with the newest planned_date
        // comes back.
        Cursor cursor = contentResolver.query(NoteUris.CONTENT_URI,
                projection,
                "notes.auto_save_note is not null"
                + " AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))",
                null,
                "notes.planned_date" +
                        " DESC LIMIT 1");

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Reads column 1 of the projection, auto_save_note rather than _id, and that
                    // value is what handleResult passes to NoteDialog.
                    return cursor.getLong(1);
                }
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Long.valueOf(0);
    }

    @Override
    protected void onPostExecute(Long noteId) {
        handleResult(noteId);
    }

    protected void handleResult(Long noteId)
    {
        if ((!isCancelled()) && (noteId > 0))
        {
            Context context = (Context) contextRef.get();
            if (context != null) {
                NoteDialog noteDialog = new NoteDialog(noteId);
                noteDialog.show(context);
            }
        }
        super.onPostExecute(noteId);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
