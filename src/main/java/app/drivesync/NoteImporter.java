/*
 * Rebuilds folders, notes and reminders from the "name:value" text written by NoteExporter,
 * collecting fields into ContentValues and passing them to insertFolder, insertNote and
 * insertReminder. Each read loop splits a line at its first colon and skips lines without a usable
 * name. It then hands the name and value to a put method that converts known names to int, long or
 * String and drops unknown names. validateHeader throws IOException unless the header holds a
 * version line that isCompatibleVersion accepts. importNote returns the inserted note's Uri, and
 * updateNote uses that Uri to attach a reminder to the note.
 */
package app.drivesync;

import com.beldetor.qnotelistfree.R;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.beldetor.library.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class NoteImporter extends NoteImporter2 {
    //----------------------------------------------------------------------------------------------
    // Private methods to read entries
    //----------------------------------------------------------------------------------------------
    private void putFolderField(String fieldName, String fieldValue, ContentValues values) {
        if (fieldName.equals("title"))
            values.put(fieldName, fieldValue);
        else if (fieldName.equals("icon"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("isarchive"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("created_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
        else if (fieldName.equals("modified_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
    }

    /**
     * Leaves the input stream open; the caller owns it.
     */
    private void readFolderEntries(InputStream file, ContentValues values)
            throws IOException {
        // create reader
        // read content
        InputStreamReader in = new InputStreamReader(file);
        BufferedReader reader = new BufferedReader(in);

        String line = reader.readLine();
        while (line != null) {
            // read field name
            int headerEnd = line.indexOf(":");
            // A name needs at least two characters: a line with no colon (index -1) or with a
            // colon at index 0 or 1 is skipped. For "title:Shop: milk", headerEnd is 5, so the
            // name is "title" and the value is "Shop: milk".
            if (headerEnd > 1) {
                // read field name
                String fieldName = line.substring(0, headerEnd);

                // read field value
                String fieldValue = "";
                // A line ending in a colon, such as "title:", yields the empty value.
                if (headerEnd < line.length())
                    fieldValue = line.substring(headerEnd + 1, line.length());
                putFolderField(fieldName, fieldValue, values);
            }

            // read next field
            line = reader.readLine();
        }
    }

    /**
     * Needs the Context only so that putNoteField can resolve auto_save_note through NoteIdLookup.
     */
    private void readNoteEntries(Context context, InputStream file, ContentValues values)
            throws IOException {
        // create reader
        // read content
        InputStreamReader in = new InputStreamReader(file);
        BufferedReader reader = new BufferedReader(in);

        String line = reader.readLine();
        while (line != null) {
            // read field name
            int headerEnd = line.indexOf(":");
            if (headerEnd > 1) {
                // read field name
                String fieldName = line.substring(0, headerEnd);

                // read field value
                String fieldValue = "";
                if (headerEnd < line.length())
                    fieldValue = line.substring(headerEnd + 1, line.length());
                putNoteField(context, fieldName, fieldValue, values);
            }

            // read next field
            line = reader.readLine();
        }
    }

    /**
     * auto_save_note is converted from a GUID to a note id, and the result is stored even when the
     * lookup returns -1. Unknown names, including any "guid" line, leave values unchanged.
     */
    private void putNoteField(Context context, String fieldName, String fieldValue, ContentValues values) {
        if (fieldName.equals("title"))
            values.put(fieldName, fieldValue);
        else if (fieldName.equals("folder")) {
            // The folder value is a key into insertedUris, for example "abc" mapped to "15" stores
            // folder 15; an unmatched key leaves the note without a folder.
            if (insertedUris.containsKey(fieldValue))
                values.put(fieldName, Long.parseLong(insertedUris.get(fieldValue)));
        } else if (fieldName.equals("priority"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("progress"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("completed_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
        else if (fieldName.equals("deleted"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("restore_folder_icon"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("restore_folder_title"))
            values.put(fieldName, fieldValue);
        else if (fieldName.equals("restore_folder_isarchive"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("background_color"))
            values.put(fieldName, fieldValue);
        else if (fieldName.equals("auto_save_note"))
            // look up the id of the auto save note by its guid
            values.put(fieldName, NoteIdLookup.findNoteIdByGuid(context, fieldValue));
        else if (fieldName.equals("planned_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
        else if (fieldName.equals("created_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
        else if (fieldName.equals("modified_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
        else if (fieldName.equals("note_edited_dated"))
            values.put(fieldName, Long.parseLong(fieldValue));
    }

    /**
     * Reads the whole stream as text through FileUtils; importNote uses this for the body and
     * readStreamText for the markup.
     */
    private String readTextStream(InputStream stream)
            throws IOException {
        return FileUtils.readText(stream);
    }

    private String readStreamText(InputStream stream)
            throws IOException {
        return FileUtils.readText(stream);
    }

    /**
     * Fields repeated in the stream overwrite earlier values, since ContentValues keeps one value
     * per key.
     */
    private void readReminderEntries(InputStream file, ContentValues values)
            throws IOException {
        // create reader
        // read content
        InputStreamReader in = new InputStreamReader(file);
        BufferedReader reader = new BufferedReader(in);

        String line = reader.readLine();
        while (line != null) {
            // read header until separator is found
            int headerEnd = line.indexOf(":");
            if (headerEnd > 1) {
                // read field name
                String fieldName = line.substring(0, headerEnd);

                // read field value
                String fieldValue = "";
                if (headerEnd < line.length())
                    fieldValue = line.substring(headerEnd + 1, line.length());
                putReminderField(fieldName, fieldValue, values);
            }

            // read next field
            line = reader.readLine();
        }

        // The exporter omits dismissed_date for a null column, so an absent line is turned back
        // into an explicit null and the key is always present for insertReminder.
        if (!values.containsKey("dismissed_date"))
            values.putNull("dismissed_date");
    }

    /**
     * Numeric fields parse as in putFolderField, and an unknown name is ignored.
     */
    private void putReminderField(String fieldName, String fieldValue, ContentValues values) {
        if (fieldName.equals("guid"))
            values.put(fieldName, fieldValue);
        else if (fieldName.equals("notification_sound"))
            values.put(fieldName, fieldValue);
        else if (fieldName.equals("notification_vibrate"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("reminder_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
        else if (fieldName.equals("reminder_offset"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("reminder_offset_type"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("reminder_offset_unit"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("shown"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("snooze"))
            values.put(fieldName, Integer.parseInt(fieldValue));
        else if (fieldName.equals("created_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
        else if (fieldName.equals("modified_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
        else if (fieldName.equals("dismissed_date"))
            values.put(fieldName, Long.parseLong(fieldValue));
    }

    /**
     * Scans lines until the first "version" line, ignoring the other header fields; an empty or
     * incompatible version throws IOException with the error_invalid_backup text.
     */
    protected void validateHeader(Context context, InputStream headerStream)
            throws IOException {
        InputStreamReader in = new InputStreamReader(headerStream);
        BufferedReader reader = new BufferedReader(in);
        String line = reader.readLine();
        // The loop ends either through the break, with line still non-null, or with line null when
        // no version line exists, which is what the check after the loop tests.
        while (line != null) {
            // read header until separator is found
            int headerEnd = line.indexOf(":");
            if (headerEnd > 1) {
                // read field name
                String fieldName = line.substring(0, headerEnd);

                // read field value
                String fieldValue = "";
                if (headerEnd < line.length())
                    fieldValue = line.substring(headerEnd + 1, line.length());
                // get version
                if (fieldName.equals("version")) {
                    if (fieldValue.equals(""))
                        throw new IOException(context.getString(R.string.error_invalid_backup));
                    // validate format version
                    if (!isCompatibleVersion(fieldValue))
                        throw new IOException(context.getString(R.string.error_invalid_backup));
                    // version ok, break
                    break;
                }
            }
            line = reader.readLine();
        }
        // leave if we didn't find any version
        if (line == null)
            throw new IOException(context.getString(R.string.error_invalid_backup));
    }

    /**
     * The guid is stored first, and putFolderField ignores any "guid" line, so the file cannot
     * replace it.
     */
    protected void importFolder(Context context, InputStream in, String guid) throws IOException {
        ContentValues values = new ContentValues();
        // store folder GUID
        values.put("guid", guid);
        // read folder fields
        readFolderEntries(in, values);
        // create the folder
        insertFolder(context, values, guid);
    }

    /**
     * Reads the metadata first, then the body, then the optional markup, and returns the Uri from
     * insertNote that updateNote later needs.
     */
    protected Uri importNote(Context context, InputStream contentStream, InputStream markupStream, InputStream metaStream, String guid) throws IOException {

        // create content values for inserting
        ContentValues noteValues = new ContentValues();
        // store note GUID
        noteValues.put("guid", guid);

        // read all note field values, without inserting them
        // they are held in the content values container
        readNoteEntries(context, metaStream, noteValues);

        // read text content
        noteValues.put("textcontent", readTextStream(contentStream));

        // markupStream is null when the export had no markup, in which case textcontent_markup is
        // not set.
        if (markupStream != null) {
            // read markup content if available
            noteValues.put("textcontent_markup", readStreamText(markupStream));
        }

        // insert the created note into the database
        // return the inserted note
        return insertNote(context, noteValues);
    }

    /**
     * The id comes from the Uri's last path segment, so ".../42" gives 42, and a non-numeric
     * segment throws NumberFormatException. Each call inserts one reminder linked through "note".
     */
    protected void updateNote(Context context, InputStream stream, Uri note) throws IOException {
        // retrieve the id of the note needed to set up the relationship
        // between the note and the reminders
        long id = Long.parseLong(note.getLastPathSegment());
        ContentValues values = new ContentValues();
        // putReminderField has no "note" branch, so the reminder text cannot change this link.
        values.put("note", id);
        // read reminder entries
        readReminderEntries(stream, values);
        // add reminder with relationship to note
        insertReminder(context, values);
    }

}
