/*
 * Resolves a note GUID to its row id through the content resolver, returning -1 when no note
 * matches; NoteImporter uses this for auto_save_note values.
 */
package app.drivesync;

import android.content.Context;
import android.database.Cursor;

import contract.NoteUris;

public abstract class NoteIdLookup {
    /**
     * Column 0 of this projection is _id, which is what is read back at the end of the lookup.
     */
    private static final String[] projection = new String[] {"_id", "guid"};

    public static long findNoteIdByGuid(Context context, String guid) {
        // query note with given guid
        Cursor cursor = context.getContentResolver().query(
                NoteUris.CONTENT_URI,
                projection,
                "notes.guid = ?",
                new String[]{guid},
                "notes.planned_date DESC");
        // When several notes share the GUID, the planned_date DESC order makes the note with the
        // latest planned date the one returned.
        try {
            // return the id of the first found note
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getLong(0);
            } else
                // return invalid id
                return -1;
        } finally {
            cursor.close();
        }

    }
}
