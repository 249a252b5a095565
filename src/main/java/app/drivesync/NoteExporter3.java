/*
 * Exports notes as plain-text files into a new folder, named after today's date, under a root
 * DocumentFile. setRootFolder must succeed first, or export throws before deferring to
 * NoteExporter.export. prepareOutput creates the export folder and resets per-export state.
 * openContentStream then creates one file per note row, named by the note's date. Of the optional
 * outputs only titles are enabled.
 */
package app.drivesync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.beldetor.library.CursorCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class NoteExporter3 extends NoteExporter {

    private DocumentFile rootFolder = null;

    private Boolean exportReady = false; //Was successfully initialized
    private DocumentFile exportFolder = null;

    private WeakReference contextRef = null;
    private WeakReference resolverRef = null;

    /**
     * Names already used in the current export folder. prepareOutput clears them, so numbering
     * restarts with each export.
     */
    private List exportedNames = new ArrayList();

    private boolean isNameExported(String name) {
        for(String exported : (List<String>)exportedNames) {
            if (exported.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Suffixes start at 2: if "Notelist export D" exists, the method tries "Notelist export D
     * (2)", then "(3)", and so on until findFile finds nothing. A null from createDirectory
     * becomes an IOException.
     */
    private void createExportFolder(Context ctx, String date) throws IOException {
        String folderName = "Notelist export " + date;
        DocumentFile check = rootFolder.findFile(folderName);
        int i = 1;
        while(check != null && check.exists()) {
            i++;
            folderName = "Notelist export " + date + " (" + String.valueOf(i) + ")";
            check = rootFolder.findFile(folderName);
        }

        exportFolder = rootFolder.createDirectory(folderName);
        if (null == exportFolder)
            throw new IOException("Could not create export directory " + folderName);
    }


    /**
     * Returns null before prepareOutput has run, or once the resolver has been garbage-collected.
     */
    private ContentResolver getResolver() {
        return this.resolverRef != null ? (ContentResolver)this.resolverRef.get() : null;
    }

    private String formatToday(Context ctx) {

        return DateFormat.format("yyyy-MM-dd", new java.util.Date(System.currentTimeMillis())).toString();

    }

    /**
     * Null, missing or read-only folders are rejected.
     */
    private boolean isUsableFolder(DocumentFile folder) {
        if (null == folder)
            return false;

        return folder.exists() && folder.canWrite();
    }

    /**
     * Only the title is switched on. Folders, markup, extras, reminders and summary are off, and
     * the stream openers below return null.
     */
    @Override
    protected boolean shouldWriteTitle() {
        return true;
    }
    @Override
    protected boolean shouldExportFolders() {
        return false;
    }
    @Override
    protected boolean shouldExportMarkup() {
        return false;
    }
    @Override
    protected boolean shouldExportExtras() {
        return false;
    }
    @Override
    protected boolean shouldExportReminders() {
        return false;
    }
    @Override
    protected boolean shouldWriteSummary() {
        return false;
    }

    @Override
    protected OutputStream openNotesStream(Cursor currentLine) {
            return null;
        }
    @Override
    protected OutputStream openFolderStream(Cursor currentLine) {
            return null;
        }
    @Override
    protected OutputStream openMarkupStream(Cursor currentLine) {
            return null;
        }

    @Override
    protected OutputStream openNoteMetaStream(Cursor currentLine) {
            return null;
        }

    @Override
    protected OutputStream openHeaderStream() {
            return null;
    }

    /**
     * Always drops any previous export folder. An unusable root also clears rootFolder and returns
     * false, so a later export fails with "No root folder set".
     */
    public boolean setRootFolder(DocumentFile root) {
        this.exportFolder = null;

        if (isUsableFolder(root)) {
            this.rootFolder = root;
            return true;
        }

        this.rootFolder = null;
        return false;
    }

    @Override
    public void export(Context context, CursorCache cache) throws IOException {
        if (null == this.rootFolder)
            throw new IOException("No root folder set");

        super.export(context, cache);
    }

    @Override
    protected void prepareOutput(Context context) throws IOException {
        // exportReady becomes true only if folder creation completes without throwing.
        exportReady = false;
        // The context and resolver are held weakly, so the exporter does not keep them alive.
        contextRef = new WeakReference(context);
        resolverRef = new WeakReference(context.getContentResolver());
        createExportFolder(context, formatToday(context));
        exportedNames.clear();
        exportReady = true;
    }

    /**
     * Column 17 of the row is read as a millisecond timestamp, and its date becomes the file name.
     */
    @Override
    protected OutputStream openContentStream(Cursor currentLine) throws FileNotFoundException {

        java.util.Date made = new java.util.Date(currentLine.getLong(17));

        String name = DateFormat.format("yyyy-MM-dd", made).toString();

        // Three notes from the same day yield D, D (2) and D (3), where D is that formatted date.
        int i = 1;
        while(isNameExported(name)) {
            i++;
            name = DateFormat.format("yyyy-MM-dd", made).toString()
                    + " ("
                    + String.valueOf(i)
                    + ")";
        }

        // Each file is created as text/plain, and its name is recorded so later notes in this
        // export skip it.
        DocumentFile file = exportFolder.createFile("text/plain",name);
        exportedNames.add(name);
        return getResolver().openOutputStream(file.getUri());
    }

}
