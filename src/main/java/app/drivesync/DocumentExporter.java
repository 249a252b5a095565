/*
 * Writes an export through Storage Access Framework directories instead of plain files.
 * setRootFolder must first accept a writable directory, or export throws. prepareOutput then
 * creates a dated export directory with folders and notes subdirectories, and keeps weak
 * references to the context and its resolver. Each stream opener creates or reuses a child
 * directory named by the row's guid, creates one file inside it and returns a resolver output
 * stream. The note openers share currentNoteDir, so a note's later files reuse its directory.
 */
package app.drivesync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.beldetor.library.CursorCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import androidx.documentfile.provider.DocumentFile;

/**
 * Writes the same layout as FileExporter through DocumentFile trees, opening streams through the
 * content resolver.
 */
public class DocumentExporter extends NoteExporter {
    private DocumentFile rootFolder = null;
    /**
     * Set false at the start of prepareOutput and true only once every export directory exists.
     */
    private Boolean exportComplete = false;
    private DocumentFile exportDir = null;
    private DocumentFile foldersDir = null;
    private DocumentFile notesDir = null;
    /**
     * Both references are set only in prepareOutput, so the stream openers need that call first
     * and need the context to still be reachable.
     */
    private WeakReference contextRef = null;
    private WeakReference resolverRef = null;
    /**
     * The note directory used last, shared by the four note openers so one note's files do not
     * look its directory up again.
     */
    private DocumentFile currentNoteDir = null;

    /**
     * Returns cached when its name equals guid. Otherwise it tries createDirectory and, if that
     * returns null, falls back to an existing child of that name. The result can still be null if
     * both fail.
     */
    private DocumentFile getOrCreateChild(DocumentFile parent, String guid, DocumentFile cached) {
        //cached avoids looking up the same note directory again for each file of that note
        if ((cached != null) && (cached.getName().equals(guid))) return cached;
        DocumentFile result = parent.createDirectory(guid);
        if (result == null) result = parent.findFile(guid);
        return result;
    }

    /**
     * Picks the first free name, starting with dirName and then "dirName (2)", "dirName (3)" and
     * so on. For example, if "D" and "D (2)" exist as directories, the export goes to "D (3)". A
     * plain file with the candidate name ends the search, and the create is attempted on that
     * name.
     */
    private void createExportDir(Context context, String dirName) throws IOException {
        String newDirName = dirName;
        DocumentFile newDir = rootFolder.findFile(newDirName);
        int counter = 1;
        while ((newDir != null) && (newDir.isDirectory())) {
            // The counter starts at 1 and is incremented before use, so the first suffix is (2).
            counter ++;
            newDirName = dirName + " (" + String.valueOf(counter) + ")";
            newDir = rootFolder.findFile(newDirName);
        }
        exportDir = rootFolder.createDirectory(newDirName);
        if (exportDir == null) {
            throw new IOException("Could not create export directory " + newDirName);
        }
    }

    private ContentResolver getResolver() {
        return resolverRef != null ? (ContentResolver)resolverRef.get() : null;
    }

    private Context getContext() {
        return contextRef != null ? (Context)contextRef.get() : null;
    }

    /**
     * Local date of the current time as yyyy-MM-dd, used as the base export directory name. The
     * context argument is not read.
     */
    private String formatToday(Context context) {
        return android.text.format.DateFormat.format("yyyy-MM-dd", new Date(System.currentTimeMillis())).toString();
    }

    /**
     * False for null, for a non-directory, or for a directory without write access.
     */
    private boolean isWritableDir(DocumentFile doc) {
        if (doc == null) return false;
        if ((doc.isDirectory()) && (doc.canWrite())) return true;
        return false;
    }

    @Override
    protected OutputStream openFolderStream(Cursor folderCursor)
            throws FileNotFoundException {
        // Passes no cache, because each folder gets a single meta file in its own directory.
        DocumentFile newDoc = getOrCreateChild(foldersDir, folderCursor.getString(folderGuidColumn), null);
        newDoc = newDoc.createFile("text/plain", "meta");
        return getResolver().openOutputStream(newDoc.getUri());
    }

    @Override
    protected OutputStream openContentStream(Cursor noteCursor)
            throws FileNotFoundException {
        // The cache makes consecutive opens for the same note guid land in one directory. A
        // different guid triggers a new create or lookup.
        currentNoteDir = getOrCreateChild(notesDir, noteCursor.getString(noteGuidColumn), currentNoteDir);
        DocumentFile newDoc = currentNoteDir.createFile("text/plain", "note.txt");
        return getResolver().openOutputStream(newDoc.getUri());
    }

    @Override
    protected OutputStream openMarkupStream(Cursor noteCursor)
            throws FileNotFoundException {
        currentNoteDir = getOrCreateChild(notesDir, noteCursor.getString(noteGuidColumn), currentNoteDir);
        DocumentFile newDoc = currentNoteDir.createFile("text/plain", "note_markup");
        return getResolver().openOutputStream(newDoc.getUri());
    }

    @Override
    protected OutputStream openNoteMetaStream(Cursor noteCursor)
            throws FileNotFoundException {
        currentNoteDir = getOrCreateChild(notesDir, noteCursor.getString(noteGuidColumn), currentNoteDir);
        DocumentFile newDoc = currentNoteDir.createFile("text/plain", "meta");
        return getResolver().openOutputStream(newDoc.getUri());
    }

    @Override
    protected OutputStream openHeaderStream() throws FileNotFoundException {
        DocumentFile newDoc = exportDir.createFile("text/plain", "summary");
        // Reaches the resolver through the stored context rather than resolverRef. Both come from
        // the same context in prepareOutput.
        return getContext().getContentResolver().openOutputStream(newDoc.getUri());
    }

    @Override
    protected OutputStream openNotesStream(Cursor noteCursor)
            throws FileNotFoundException {
        currentNoteDir = getOrCreateChild(notesDir, noteCursor.getString(noteGuidColumn), currentNoteDir);
        DocumentFile newDoc = currentNoteDir.createFile("text/plain", "note_reminders");
        return getResolver().openOutputStream(newDoc.getUri());
    }

    public boolean setRootFolder(DocumentFile newRoot) {
        // Forgets any previous export directory, so each root change starts from a fresh
        // prepareOutput.
        exportDir = null;
        if (isWritableDir(newRoot)) {
            this.rootFolder = newRoot;
            return true;
        } else {
            // A rejected root clears the old one as well, so export will throw until a valid root
            // is set.
            this.rootFolder = null;
            return false;
        }
    }

    @Override
    public void export(Context context, CursorCache cursorCache)
            throws IOException {
        // Refuses to start without a root, since createExportDir reads rootFolder.
        if (rootFolder != null) super.export(context, cursorCache);
        else throw new IOException("No root folder set");
    }

    @Override
    protected void prepareOutput(Context context) throws IOException {
        exportComplete = false;
        // References are stored before any directory work, so the openers can reach the resolver
        // once the directories exist.
        contextRef = new WeakReference(context);
        resolverRef = new WeakReference(context.getContentResolver());
        String currentDate = formatToday(context);
        createExportDir(context, currentDate);
        // Both subdirectories are created inside the freshly made export directory. Either failure
        // throws with exportComplete still false.
        foldersDir = exportDir.createDirectory("folders");
        if (foldersDir == null) throw new IOException("Could not create export sub directory folders");
        notesDir = exportDir.createDirectory("notes");
        if (notesDir == null) throw new IOException("Could not create export sub directory notes");
        exportComplete = true;
    }

}
