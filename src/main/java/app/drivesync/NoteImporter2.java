/*
 * Imports notes data into the content providers. importFrom calls readSource first, then
 * resetState to clear per-run counters, the guid map and the import folder, and then the
 * subclass's importFolders and importNotes. The insert helpers write rows through the content
 * resolver and report progress. insertFolder records each folder's guid with its new row id in
 * insertedUris. Notes that have no folder and are not deleted go to an "Import" folder, created
 * lazily once per run.
 */
package app.drivesync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;

import contract.FolderUris;
import contract.NoteUris;
import contract.RemindersContract;

public abstract class NoteImporter2 {
    public static interface StatusListener {
        public void onStatus(String msg);
    }

    private static String logTag = "NotelistImport";

    /**
     * Maps a folder guid to the last path segment of its inserted uri, so subclasses can find the
     * new row id.
     */
    protected Hashtable<String, String> insertedUris = new Hashtable<>();
    private int importFolderId = 0;
    private StatusListener statusListener = null;
    private int importedFolderCount = 0;
    private int importedNoteCount = 0;

    /**
     * A value of 0 means no Import folder exists yet this run. The folder is inserted once, and
     * its id is parsed from the uri's last segment, so a uri ending in 42 gives 42. resetState
     * puts it back to 0.
     */
    private int getImportFolderId(Context context) {
        if (importFolderId == 0) {
            ContentValues importFolder = new ContentValues();
            importFolder.put("title", "Import");
            importFolder.put("isarchive", 0);
            Uri folderUri = context.getContentResolver().insert(FolderUris.CONTENT_URI, importFolder);
            importFolderId = Integer.parseInt(folderUri.getLastPathSegment());
        }
        return importFolderId;
    }

    private void reportStatus(String msg) {
        if (statusListener != null) statusListener.onStatus(msg);
    }

    protected abstract void readSource(Context context, String... sources) throws IOException;
    protected abstract void importFolders(Context context) throws IOException;
    protected abstract void importNotes(Context context) throws IOException;

    /**
     * Accepts any version up to the current one. With formatVersion 9, "7" and "9" pass and "10"
     * fails. A non-numeric string throws NumberFormatException.
     */
    protected boolean isCompatibleVersion(String versionString) {
        int inputVersion = Integer.parseInt(versionString);
        int currentVersion = NoteExporter2.formatVersion;
        return (inputVersion <= currentVersion);
    }

    /**
     * Deletes reminders, then notes, then folders, each time the rows that point at the next group
     * first.
     */
    protected void clearData(Context context) {
        context.getContentResolver().delete(RemindersContract.CONTENT_URI, null, null);
        context.getContentResolver().delete(NoteUris.CONTENT_URI, null, null);
        context.getContentResolver().delete(FolderUris.CONTENT_URI, null, null);
    }

    protected Uri insertFolder(Context context, ContentValues folder, String guid) {
        importedFolderCount ++;
        reportStatus("Importing folder: " + String.valueOf(importedFolderCount));
        Uri folderUri = context.getContentResolver().insert(FolderUris.CONTENT_URI, folder);
        // Hashtable rejects null keys and values, so a null guid or a uri without a last segment
        // throws. A repeated guid overwrites the earlier id.
        insertedUris.put(guid, folderUri.getLastPathSegment());
        return folderUri;
    }

    protected Uri insertNote(Context context, ContentValues note) {
        importedNoteCount ++;
        reportStatus("Importing note: " +  String.valueOf(importedNoteCount));
        // A missing edited date defaults to the modified date.
        if (!note.containsKey("note_edited_dated")) note.put("note_edited_dated", note.getAsLong("modified_date"));
        // This branch unboxes "deleted", so a note without a folder must carry that value. Deleted
        // notes keep no folder.
        if ((!note.containsKey("folder")) && (note.getAsInteger("deleted") == 0)) {
            note.put("folder", getImportFolderId(context));
        }
        if (note.containsKey("auto_save_note")) {
            // A value of -1 marks an auto-save record with no matching note. It is logged and
            // skipped, and the method returns null, which callers must handle.
            if (note.getAsLong("auto_save_note").equals(-1l)) {
                Log.w(logTag, "Could not locate matching record for auto save record, skipping record.");
                return null;
            }
        }
        return context.getContentResolver().insert(NoteUris.CONTENT_URI, note);
    }

    protected Uri insertReminder(Context context, ContentValues reminder) {
        return context.getContentResolver().insert(RemindersContract.CONTENT_URI, reminder);
    }

    protected void resetState(Context context, String... sources) {
        // Clears everything a previous run left behind, so the guid map and the counters start
        // fresh.
        insertedUris.clear();
        importFolderId = 0;
        importedFolderCount = 0;
        importedNoteCount = 0;
    }

    public void importFrom(Context context, String... sources)  throws IOException {
        // The source is read before any state is reset, so an invalid source fails before anything
        // is imported.
        readSource(context, sources);
        resetState(context, sources);
        importFolders(context);
        importNotes(context);
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

}
