/*
 * Drives an export. export calls prepareOutput, then walks the folder rows through writeFolder
 * when shouldExportFolders allows it, and always walks the note rows through writeNote. For each
 * note it queries that note's reminders and passes them to writeReminders when there are any. Last
 * comes writeSummary with both counts and the time captured before any output was prepared.
 * Subclasses supply the output side and may override the should hooks. The projections and the
 * index constants must stay in the same order. An optional StatusListener receives one-based
 * progress messages.
 */
package app.drivesync;

import android.content.Context;
import android.database.Cursor;

import com.beldetor.library.CursorCache;

import java.io.IOException;
import java.util.Date;

import contract.FolderUris;
import contract.NoteUris;
import contract.RemindersContract;

public abstract class NoteExporter2 {
    public static interface StatusListener {
        public void onStatus(String msg);
    }

    private StatusListener statusListener;

    private void reportStatus(String msg) {
        if (statusListener != null) statusListener.onStatus(msg);
    }

    /**
     * Public and mutable. NoteImporter2.isCompatibleVersion accepts backups whose version is at
     * most this value.
     */
    public static int formatVersion = 9;

    /**
     * The index constants below follow these positions. For example, "guid" is the sixth entry, so
     * folderGuidColumn is 5.
     */
    private static final String[] folderColumns = {
            "_id",
            "title",
            "icon",
            "created_date",
            "modified_date",
            "guid",
            "isarchive"
    };

    /**
     * The position in this list is the cursor index. For example, "guid" is entry 12 and
     * "folder_guid" entry 13, matching noteGuidColumn and noteFolderGuidColumn.
     */
    private static String[] noteColumns = {
            "_id",
            "title",
            "textcontent",
            "folder",
            "priority",
            "progress",
            "deleted",
            "restore_folder_icon",
            "restore_folder_title",
            "completed_date",
            "created_date",
            "modified_date",
            "guid",
            "folder_guid",
            "restore_folder_isarchive",
            "textcontent_markup",
            "auto_save_note",
            "planned_date",
            "auto_save_note_guid",
            "background_color",
            "note_edited_dated"
    };

    /**
     * Order matches the reminder index constants. For example, "reminder_date" is entry 4, so
     * reminderDateColumn is 4.
     */
    private static String[] reminderColumns = {
            "_id",
            "guid",
            "notification_sound",
            "notification_vibrate",
            "reminder_date",
            "reminder_offset",
            "reminder_offset_type",
            "reminder_offset_unit",
            "modified_date",
            "created_date",
            "snooze",
            "shown",
            "dismissed_date"
    };

    protected final int folderTitleColumn = 1;
    protected final int folderIconColumn = 2;
    protected final int folderCreatedDateColumn = 3;
    protected final int folderModifiedDateColumn = 4;
    protected final int folderGuidColumn = 5;
    protected final int folderIsArchiveColumn = 6;

    protected final int noteIdColumn = 0;
    protected final int noteTitleColumn = 1;
    protected final int noteTextContentColumn = 2;
    protected final int noteFolderColumn = 3;
    protected final int notePriorityColumn = 4;
    protected final int noteProgressColumn = 5;
    protected final int noteDeletedColumn = 6;
    protected final int noteRestoreFolderIconColumn = 7;
    protected final int noteRestoreFolderTitleColumn = 8;
    protected final int noteCompletedDateColumn = 9;
    protected final int noteCreatedDateColumn = 10;
    protected final int noteModifiedDateColumn = 11;
    protected final int noteGuidColumn = 12;
    protected final int noteFolderGuidColumn = 13;
    protected final int noteRestoreFolderIsArchiveColumn = 14;
    protected final int noteTextContentMarkupColumn = 15;
    protected final int noteAutoSaveColumn = 16;
    protected final int notePlannedDateColumn = 17;
    protected final int noteAutoSaveGuidColumn = 18;
    protected final int noteBackgroundColorColumn = 19;
    protected final int noteEditedDateColumn = 20;

    protected final int reminderIdColumn = 0;
    protected final int reminderGuidColumn = 1;
    protected final int reminderNotificationSoundColumn = 2;
    protected final int reminderNotificationVibrateColumn = 3;
    protected final int reminderDateColumn =  4;
    protected final int reminderOffsetColumn =  5;
    protected final int reminderOffsetTypeColumn =  6;
    protected final int reminderOffsetUnitColumn =  7;
    protected final int reminderModifiedDateColumn =  8;
    protected final int reminderCreatedDateColumn = 9;
    protected final int reminderSnoozeColumn = 10;
    protected final int reminderShownColumn = 11;
    protected final int reminderDismissedDateColumn = 12;

    public NoteExporter2() {
        statusListener = null;
    }

    protected abstract void writeFolder(Cursor folderCursor) throws IOException;
    protected abstract void writeNote(Cursor noteCursor) throws IOException;
    /**
     * The note cursor is still positioned on the note that owns the reminders.
     */
    protected abstract void writeReminders(Cursor reminderCursor, Cursor noteCursor) throws IOException;
    protected abstract void writeSummary(int folderCount, int noteCount, Date exportDate) throws IOException;

    /**
     * On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
     * writeFolder is never called.
     */
    protected void exportFolders(Cursor folderCursor) throws IOException {
        folderCursor.moveToFirst();
        int processedFolders = 0;
        while (!folderCursor.isAfterLast()) {
            processedFolders ++;
            reportStatus("Exporting folder: " + String.valueOf(processedFolders));
            writeFolder(folderCursor);
            folderCursor.moveToNext();
        }
    }

    /**
     * Advances the cursor itself, so the caller's position is lost. Each note's reminder cursor is
     * closed in finally before the next note, even if writeReminders throws.
     */
    protected void exportNotes(CursorCache cursorCache, Cursor noteCursor) throws IOException {
        noteCursor.moveToFirst();
        int processedNotes = 0;
        while (!noteCursor.isAfterLast()) {
            processedNotes++;
            reportStatus("Exporting note: " + String.valueOf(processedNotes));
            writeNote(noteCursor);
            if (shouldExportReminders()) {
                long noteId = noteCursor.getLong(noteIdColumn);
                // Selects this note's reminders and drops them when the owning note is flagged
                // sync_deleted_permanently. The same cache key is reused for every note.
                Cursor reminderCursor = cursorCache.getManagedQuery("notelistexport.reminders", RemindersContract.CONTENT_URI, reminderColumns,
                        "reminders.note = " + String.valueOf(noteId) + " AND " +
                        "((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))", null, null);
                try {
                    // Notes without reminders produce no writeReminders call.
                    if (reminderCursor.getCount() > 0) writeReminders(reminderCursor, noteCursor);
                } finally {
                    reminderCursor.close();
                }
            }
            noteCursor.moveToNext();
        }
    }

    protected abstract void prepareOutput(Context context) throws IOException;

    /**
     * Each hook defaults to true. export consults the folder and summary hooks, and exportNotes
     * the reminder hook.
     */
    protected boolean shouldExportFolders() {
        return true;
    }

    protected boolean shouldExportMarkup() {
        return true;
    }

    protected boolean shouldExportExtras() {
        return true;
    }

    protected boolean shouldExportReminders() {
        return true;
    }

    protected boolean shouldWriteSummary() {
        return true;
    }

    protected int getFormatVersion() {
        return formatVersion;
    }

    public void export(Context context, CursorCache cursorCache)  throws IOException {
        // Captured before prepareOutput, so the summary date marks when the export started.
        Long exportDate = System.currentTimeMillis();
        prepareOutput(context);
        int folderCount = 0;
        if (shouldExportFolders()) {
            Cursor foldersCursor = cursorCache.getManagedQuery("notelistexport.folders", FolderUris.CONTENT_URI, folderColumns,
                "((sync_deleted_permanently is null) OR (sync_deleted_permanently = 0))", null, null);
            try {
                exportFolders(foldersCursor);
                // Stays 0 when folders are skipped. Otherwise it is the cursor's row count, read
                // after the rows were written.
                folderCount = foldersCursor.getCount();
            } finally {
                foldersCursor.close();
            }
        }
        int noteCount = 0;
        // Notes are always exported; shouldExportMarkup only decides whether their markup is
        // written.
        Cursor notesCursor = cursorCache.getManagedQuery("notelistexport.notes", NoteUris.CONTENT_URI, noteColumns,
            "((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))", null, null);
        try {
            exportNotes(cursorCache, notesCursor);
            noteCount = notesCursor.getCount();
        } finally {
            notesCursor.close();
        }
        // Written last, so any earlier exception means no summary is produced.
        if (shouldWriteSummary()) writeSummary(folderCount, noteCount, new Date(exportDate));
    }

    public void setStatusListener(StatusListener listener) {
        // Passing null turns progress messages off.
        this.statusListener = listener;
    }
}
