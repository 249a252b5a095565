/*
 * Writes an export as plain files. setRootPath accepts a writable path, and prepareOutput creates
 * a new dated backup directory with folders and notes subdirectories. Each stream opener creates
 * its guid directory on demand and returns a FileOutputStream for one file in it. If export fails
 * with an IOException after prepareOutput has finished, the partly written backup directory tree
 * is deleted before the exception is rethrown.
 */
package app.drivesync;

import android.content.Context;
import android.database.Cursor;

import com.beldetor.library.CursorCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Writes the backup as plain files under rootPath/Backup/beldetor.notelist/<date>, with
 * folders/<guid> and notes/<guid> subdirectories.
 */
public class FileExporter extends NoteExporter {

    /**
     * Empty until createBackupDir succeeds. It is cleared again by setRootPath, so the cleanup in
     * export cannot reach an earlier backup.
     */
    private String backupDirPath = "";
    private String rootPath = "";
    /**
     * True only between a completed prepareOutput and the next call to it; export checks it before
     * deleting anything.
     */
    private Boolean backupComplete = false;

    /**
     * Deletes depth first, children before their parent, so a directory is already empty when its
     * own delete is tried. Only paths containing filter are deleted. With filter rootPath +
     * "/Backup/beldetor.notelist", every path below the backup directory matches, so the whole
     * tree goes. The context is not used.
     */
    public static void deleteFilesContaining(Context context, File dir, String filter) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteFilesContaining(context, child, filter);
            }
        }
        if (dir.isDirectory() || dir.isFile()) {
            if (dir.getPath().indexOf(filter) > -1) {
                dir.delete();
            }
        }
    }
    
    /**
     * Any existing file or directory counts as taken. If ".../D" exists, ".../D (2)" is tried
     * next, then "(3)". mkdirs also creates Backup/beldetor.notelist when it is missing, and a
     * false result becomes an IOException.
     */
    private void createBackupDir(Context context, String dirName) throws IOException{
        String newPath = rootPath + "/Backup/beldetor.notelist/" + dirName;
        File newDir = new File(newPath);
        int counter = 1;
        while (newDir.exists()) {
            counter ++;
            newPath = rootPath + "/Backup/beldetor.notelist/" + dirName + " (" + String.valueOf(counter) + ")";
            newDir = new File(newPath);
        }
        if (!newDir.mkdirs()) throw new IOException("Could not create directory " + newDir.getPath());
        backupDirPath = newDir.getPath();
    }

    private String formatToday(Context context) {
        return android.text.format.DateFormat.format("yyyy-MM-dd", new Date(System.currentTimeMillis())).toString();
    }

    @Override
    protected FileOutputStream openFolderStream(Cursor folderCursor)
            throws FileNotFoundException {
        // The mkdirs result is ignored. If the directory cannot be made, the FileOutputStream
        // constructor fails with FileNotFoundException instead.
        File path = new File(backupDirPath + "/folders/" + folderCursor.getString(folderGuidColumn));
        if (!path.exists()) path.mkdirs();
        File newFile = new File(path.getPath(), "meta");
        return new FileOutputStream(newFile);
    }

    @Override
    protected FileOutputStream openContentStream(Cursor noteCursor)
            throws FileNotFoundException {
        File path = new File(backupDirPath + "/notes/" + noteCursor.getString(noteGuidColumn));
        if (!path.exists()) path.mkdirs();
        File newFile = new File(path.getPath(), "note.txt");
        return new FileOutputStream(newFile);
    }

    @Override
    protected FileOutputStream openMarkupStream(Cursor noteCursor)
            throws FileNotFoundException {
        File path = new File(backupDirPath + "/notes/" + noteCursor.getString(noteGuidColumn));
        if (!path.exists()) path.mkdirs();
        File newFile = new File(path.getPath(), "note_markup");
        return new FileOutputStream(newFile);
    }

    @Override
    protected FileOutputStream openNoteMetaStream(Cursor noteCursor)
            throws FileNotFoundException {
        File path = new File(backupDirPath + "/notes/" + noteCursor.getString(noteGuidColumn));
        if (!path.exists()) path.mkdirs();
        File newFile = new File(path.getPath(), "meta");
        return new FileOutputStream(newFile);
    }

    @Override
    protected FileOutputStream openHeaderStream() throws FileNotFoundException {
        // The summary file sits directly in the backup directory, beside folders and notes.
        File newFile = new File(backupDirPath, "summary");
        return new FileOutputStream(newFile);
    }

    @Override
    protected FileOutputStream openNotesStream(Cursor noteCursor)
            throws FileNotFoundException {
        File path = new File(backupDirPath + "/notes/" + noteCursor.getString(noteGuidColumn));
        if (!path.exists()) path.mkdirs();
        File newFile = new File(path.getPath(), "note_reminders");
        return new FileOutputStream(newFile);
    }

    public boolean setRootPath(String newPath) {
        // Drops the previous backup path so a later failed export cannot delete a backup from an
        // earlier run.
        backupDirPath = "";
        // Only checks that the given path itself is writable; the Backup subdirectories are
        // created later by createBackupDir.
        if (new File(newPath).canWrite()) {
            this.rootPath = newPath;
            return true;
        } else {
            this.rootPath = "";
            return false;
        }
    }

    @Override
    public void export(Context context, CursorCache cursorCache)
            throws IOException {
        try {
            // Thrown inside the try so it passes through the catch. There backupComplete is false,
            // so nothing is deleted.
            if (rootPath.equals("")) throw new IOException("No root path set");
            super.export(context, cursorCache);
        } catch (IOException e) {
            // remove the partially written backup directory
            if ((backupComplete) && (!backupDirPath.equals(""))) {
                File backupDir = new File(backupDirPath);
                if (backupDir.canWrite()) {
                    String baseFolderName = rootPath + "/Backup/beldetor.notelist";
                    // Deletion proceeds only when the backup directory's parent is exactly the
                    // base backup folder and the directory still exists.
                    if ((backupDir.getParent().equals(baseFolderName)) && (backupDir.exists())) {
                        deleteFilesContaining(context, backupDir, baseFolderName);
                    }
                }
            }
            // The original exception is rethrown after any cleanup, so callers still see the
            // failure.
            throw e;
        }
    }

    @Override
    protected void prepareOutput(Context context) throws IOException {
        backupComplete = false;
        String currentDate = formatToday(context);
        createBackupDir(context, currentDate);

        File foldersDir = new File(backupDirPath + "/folders");
        // mkdirs returns false for an existing directory, but the backup directory was just
        // created, so both subdirectories are new.
        if (!foldersDir.mkdirs()) throw new IOException("Could not create directory " + foldersDir.getPath());
        File notesDir = new File(backupDirPath + "/notes");
        if (!notesDir.mkdirs()) throw new IOException("Could not create directory " + notesDir.getPath());
        backupComplete = true;
    }
}
