/*
 * Performs a soft delete in a single update of the note row. It reads the note id and folder from
 * the caller's cursor and looks up the folder row for the values a restore needs. It then clears
 * the folder and merges in the caller's extra values. NoteHelper.restoreNoteToFolder later reads
 * those restore columns back.
 */
package app.notes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import contract.FolderUris;
import contract.NoteUris;

/**
 * Moves a note to the trash bin the way a deleted folder moves its notes there: deleted is set,
 * the folder's title, icon and archive flag are kept for a restore, and the note leaves its folder.
 */
public class DeleteNote {

    /**
     * Moves the note at the cursor's current row (columns _id and folder) to the trash bin. The
     * extra values are written in the same update; showMessage is false for a silent delete.
     */
    public static void deleteNoteFromCursor(Context context, Cursor cursor, ContentValues extraValues, boolean showMessage) {
        // The cursor must already stand on a row; this method does not move it.
        long noteId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int folderColumn = cursor.getColumnIndexOrThrow("folder");

        ContentValues values = new ContentValues();
        values.put("deleted", true);
        // A note without a folder skips the lookup, so no restore columns are written.
        if (!cursor.isNull(folderColumn)) {
            Cursor folder = context.getContentResolver().query(
                    ContentUris.withAppendedId(FolderUris.CONTENT_URI, cursor.getLong(folderColumn)),
                    new String[] { "title", "icon", "isarchive" }, null, null, null);
            try {
                // If the folder row is gone, the note is still trashed, only without restore
                // values.
                if (folder != null && folder.moveToFirst()) {
                    values.put("restore_folder_title", folder.getString(0));
                    values.put("restore_folder_icon", folder.getInt(1));
                    values.put("restore_folder_isarchive", folder.getInt(2));
                }
            } finally {
                if (folder != null) folder.close();
            }
        }
        values.putNull("folder");
        // Added last, so extra values override deleted, folder or any restore column of the same
        // name.
        if (extraValues != null) values.putAll(extraValues);

        context.getContentResolver().update(ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId), values, null, null);
    }
}
