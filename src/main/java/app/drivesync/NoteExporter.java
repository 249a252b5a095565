/*
 * Serializes folders, notes and reminders as line-based "name:value" text, with subclasses
 * choosing where each piece goes by implementing the abstract open methods. The overridden write
 * methods are the entry points: each opens its stream, writes fields separated by "\n", and closes
 * the stream in a finally block so it is closed even when a write fails. Within every stream the
 * last field has no trailing newline. Text is encoded with getBytes() in the platform default
 * charset, which is also what NoteImporter's InputStreamReaders decode with.
 */
package app.drivesync;

import android.database.Cursor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public abstract class NoteExporter extends NoteExporter2 {
    /**
     * Each open method returns a new stream that the calling write method closes; the cursor
     * passed in is positioned on the row being written.
     */
    protected abstract OutputStream openFolderStream(Cursor folderCursor) throws FileNotFoundException;

    /**
     * Defaults to false, so the content output holds only the note body; a subclass returning true
     * gets the title as an extra first line.
     */
    protected boolean shouldWriteTitle() {
        return false;
    }

    protected abstract OutputStream openNoteMetaStream(Cursor noteCursor) throws FileNotFoundException;

    protected abstract OutputStream openNotesStream(Cursor noteCursor) throws FileNotFoundException;

    /**
     * Takes no cursor because the header describes the whole export rather than one row.
     */
    protected abstract OutputStream openHeaderStream() throws FileNotFoundException;

    protected abstract OutputStream openContentStream(Cursor noteCursor) throws FileNotFoundException;

    protected abstract OutputStream openMarkupStream(Cursor noteCursor) throws FileNotFoundException;

    /**
     * Writes four lines, for example folderCount 3 and noteCount 12 end in "folders:3\nnotes:12";
     * the date is epoch milliseconds from getTime(), and NoteImporter.validateHeader reads only
     * the version line.
     */
    @Override
    protected void writeSummary(int folderCount, int noteCount, Date exportDate) throws IOException {
        // The stream is opened before the try, so if opening throws FileNotFoundException there is
        // nothing to close.
        OutputStream stream = openHeaderStream();
        try {
            stream.write(("version:" + String.valueOf(getFormatVersion()) + "\n").getBytes());
            stream.flush();
            stream.write(("date:" + String.valueOf(exportDate.getTime()) + "\n").getBytes());
            stream.flush();
            stream.write(("folders:" + String.valueOf(folderCount) + "\n").getBytes());
            stream.flush();
            stream.write(("notes:" + String.valueOf(noteCount)).getBytes());
            stream.flush();
        } finally {
            stream.close();
        }
    }

    /**
     * Writes cursor columns 1, 2, 3, 4 and 6 under the same names that NoteImporter.putFolderField
     * accepts; column 5 is not exported.
     */
    @Override
    protected void writeFolder(Cursor folderCursor) throws IOException {
        OutputStream stream = openFolderStream(folderCursor);
        try {
            stream.write(("title:" + folderCursor.getString(1) + "\n").getBytes());
            stream.flush();
            stream.write(("icon:" + String.valueOf(folderCursor.getInt(2)) + "\n").getBytes());
            stream.flush();
            stream.write(("created_date:" + String.valueOf(folderCursor.getLong(3)) + "\n").getBytes());
            stream.flush();
            stream.write(("modified_date:" + String.valueOf(folderCursor.getLong(4)) + "\n").getBytes());
            stream.flush();
            stream.write(("isarchive:" + String.valueOf(folderCursor.getInt(6))).getBytes());
            stream.flush();
        } finally {
            stream.close();
        }
    }

    /* The method writes the content, markup and metadata of the specified note. */
    @Override
    protected void writeNote(Cursor noteCursor) throws IOException {
        // The content is written every time, but markup and metadata only when the corresponding
        // shouldExport flag is set.
        writeNoteContent(noteCursor);
        if (shouldExportMarkup())
            writeMarkup(noteCursor);
        if (shouldExportExtras())
            writeNoteMetadata(noteCursor);
    }

    /**
     * When shouldWriteTitle is true, the output is the title from column 1, a newline, then the
     * body from column 2.
     */
    protected void writeNoteContent(Cursor noteCursor) throws IOException {
        OutputStream stream = openContentStream(noteCursor);
        try {
            if (shouldWriteTitle()) {
                stream.write((noteCursor.getString(1) + "\n").getBytes());
                stream.flush();
            }
            String content = noteCursor.getString(2);
            // A null body becomes "", so content output is still produced for every note and the
            // importer always finds text to read.
            if (content == null)
                content = "";
            stream.write((content).getBytes());
            stream.flush();
        } finally {
            stream.close();
        }
    }

    protected void writeMarkup(Cursor noteCursor) throws IOException {
        String contentMarkup = noteCursor.getString(15);
        // A null or empty markup column opens no stream at all; NoteImporter.importNote accepts a
        // null markup stream for that case.
        if (contentMarkup == null || contentMarkup.equals(""))
            return;
        else {
            OutputStream stream = openMarkupStream(noteCursor);
            try {
                stream.write((contentMarkup).getBytes());
                stream.flush();
            } finally {
                stream.close();
            }
        }
    }

    /**
     * Field names match NoteImporter.putNoteField, so each line written here maps back to the same
     * column key on import.
     */
    protected void writeNoteMetadata(Cursor noteCursor) throws IOException {
        OutputStream stream = openNoteMetaStream(noteCursor);
        try {
            stream.write(("title:" + noteCursor.getString(1) + "\n").getBytes());
            stream.flush();
            // The folder line is written only when column 3 is non-null, and its value comes from
            // column 13; on import that value is the key looked up in insertedUris.
            if (!noteCursor.isNull(3)) {
                stream.write(("folder:" + noteCursor.getString(13) + "\n").getBytes());
                stream.flush();
            }
            stream.write(("priority:" + String.valueOf(noteCursor.getInt(4)) + "\n").getBytes());
            stream.flush();
            stream.write(("progress:" + String.valueOf(noteCursor.getInt(5)) + "\n").getBytes());
            stream.flush();
            // completed_date is left out for a null column, so the importer never puts that key
            // and the note is imported without it.
            if (!noteCursor.isNull(9)) {
                stream.write(("completed_date:" + String.valueOf(noteCursor.getLong(9)) + "\n").getBytes());
                stream.flush();
            }

            // deleted is written unconditionally, unlike the optional fields around it.
            stream.write(("deleted:" + String.valueOf(noteCursor.getInt(6)) + "\n").getBytes());
            stream.flush();

            // save restore folder
            if (!noteCursor.isNull(7)) {
                stream.write(("restore_folder_icon:" + String.valueOf(noteCursor.getInt(7)) + "\n").getBytes());
                stream.flush();
            }
            if (!noteCursor.isNull(8)) {
                stream.write(("restore_folder_title:" + noteCursor.getString(8) + "\n").getBytes());
                stream.flush();
            }
            if (!noteCursor.isNull(8)) {
                stream.write(("restore_folder_isarchive:" + String.valueOf(noteCursor.getInt(14)) + "\n").getBytes());
                stream.flush();
            }
            // save background color
            if (!noteCursor.isNull(19)) {
                stream.write(("background_color:" + noteCursor.getString(19) + "\n").getBytes());
                stream.flush();
            }

            // save auto save note
            if (!noteCursor.isNull(16)) {
                stream.write(("auto_save_note:" + noteCursor.getString(18) + "\n").getBytes());
                stream.flush();
            }

            // planned_date is written unconditionally, with no null check.
            stream.write(("planned_date:" + String.valueOf(noteCursor.getLong(17)) + "\n").getBytes());
            stream.flush();

            stream.write(("created_date:" + String.valueOf(noteCursor.getLong(10)) + "\n").getBytes());
            stream.flush();
            stream.write(("modified_date:" + String.valueOf(noteCursor.getLong(11)) + "\n").getBytes());
            stream.flush();
            // This is the final field, so no newline follows it.
            stream.write(("note_edited_dated:" + String.valueOf(noteCursor.getLong(20))).getBytes());
            stream.flush();
        } finally {
            stream.close();
        }
    }

    /**
     * Writes all reminders of one note into a single stream. Because each reminder ends without a
     * newline, a "\n" is inserted between consecutive reminders; for two reminders the text runs
     * "...modified_date:A\nguid:...".
     */
    @Override
    protected void writeReminders(Cursor remindersCursor, Cursor noteCursor) throws IOException {
        OutputStream stream = openNotesStream(noteCursor);
        try {
            // Moving to the first row means a cursor that has already been iterated is still
            // written from its start.
            remindersCursor.moveToFirst();
            while (!remindersCursor.isAfterLast()) {
                // The separator goes before every reminder except the first, so no blank line
                // appears at the start or end.
                if (!remindersCursor.isFirst()) {
                    stream.write("\n".getBytes());
                    stream.flush();
                }
                writeReminder(remindersCursor, stream);
                remindersCursor.moveToNext();
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Does not close the stream; writeReminders owns it. notification_sound, notification_vibrate,
     * snooze and dismissed_date are omitted when their column is null, while the other fields are
     * always written.
     */
    protected void writeReminder(Cursor reminderCursor, OutputStream stream) throws IOException {
        stream.write(("guid:" + reminderCursor.getString(1) + "\n").getBytes());
        stream.flush();
        if (!reminderCursor.isNull(2)) {
            stream.write(("notification_sound:" + reminderCursor.getString(2) + "\n").getBytes());
            stream.flush();
        }
        if (!reminderCursor.isNull(3)) {
            stream.write(("notification_vibrate:" + String.valueOf(reminderCursor.getInt(3)) + "\n").getBytes());
            stream.flush();
        }
        stream.write(("reminder_date:" + String.valueOf(reminderCursor.getLong(4)) + "\n").getBytes());
        stream.flush();
        stream.write(("reminder_offset:" + String.valueOf(reminderCursor.getInt(5)) + "\n").getBytes());
        stream.flush();
        stream.write(("reminder_offset_type:" + String.valueOf(reminderCursor.getInt(6)) + "\n").getBytes());
        stream.flush();
        stream.write(("reminder_offset_unit:" + String.valueOf(reminderCursor.getInt(7)) + "\n").getBytes());
        stream.flush();
        if (!reminderCursor.isNull(10)) {
            stream.write(("snooze:" + String.valueOf(reminderCursor.getInt(10)) + "\n").getBytes());
            stream.flush();
        }

        stream.write(("shown:" + String.valueOf(reminderCursor.getInt(11)) + "\n").getBytes());
        stream.flush();

        if (!reminderCursor.isNull(12)) {
            stream.write(("dismissed_date:" + String.valueOf(reminderCursor.getLong(12)) + "\n").getBytes());
            stream.flush();
        }

        stream.write(("created_date:" + String.valueOf(reminderCursor.getLong(9)) + "\n").getBytes());
        stream.flush();
        // No newline follows the last field of a reminder; writeReminders puts one between
        // consecutive reminders.
        stream.write(("modified_date:" + String.valueOf(reminderCursor.getLong(8))).getBytes());
        stream.flush();
    }
}
