/*
 * Imports a backup from a directory on disk. importFrom takes the first source as the backup root
 * and then hands over to the inherited import flow. readSource checks that a summary file exists
 * and validates it. importFolders reads the meta file in each folders subdirectory. importNotes
 * reads each notes subdirectory's meta, note.txt, optional note_markup and optional
 * note_reminders. resetState also wipes the existing data, so an import replaces what was there.
 */
package app.drivesync;

import com.beldetor.qnotelistfree.R;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileImporter extends NoteImporter {

    String rootPath = "";

    /**
     * meta and note.txt are required: a missing one throws FileNotFoundException and stops the
     * import. Markup and reminders are optional. The nested try/finally blocks close every opened
     * stream in reverse order, even when importNote throws.
     */
    private void importNoteFolder(Context context, File noteDir) throws IOException {
        File metaFile = new File(noteDir.getPath() + "/meta");
        File contentFile = new File(noteDir.getPath() + "/note.txt");
        File markupFile = new File(noteDir.getPath() + "/note_markup");
        File remindersFile = new File(noteDir.getPath() + "/note_reminders");
        FileInputStream metaStream = new FileInputStream(metaFile);
        try {
            FileInputStream contentStream = new FileInputStream(contentFile);
            try {
                FileInputStream markupStream = null;
                if (markupFile.exists()) markupStream = new FileInputStream(markupFile);
                try {
                    // The directory name, which the exporters set to the note guid, is passed as
                    // the last argument.
                    Uri newNoteUri = importNote(context, contentStream, markupStream, metaStream, noteDir.getName());
                    if (remindersFile.exists()) {
                        FileInputStream remindersStream = new FileInputStream(remindersFile);
                        try {
                            // Reminders are applied only after the note has been inserted, using
                            // the uri it got.
                            updateNote(context, remindersStream, newNoteUri);
                        } finally {
                            remindersStream.close();
                        }
                    }
                } finally {
                    if (markupStream != null) markupStream.close();
                }
            } finally {
                contentStream.close();
            }
        } finally {
            metaStream.close();
        }
    }

    private void importFolderDir(Context context, File folderDir) throws IOException {
        File metaFile = new File(folderDir.getPath() + "/meta");
        FileInputStream metaStream = new FileInputStream(metaFile);
        try {
            importFolder(context, metaStream, folderDir.getName());
        } finally {
            metaStream.close();
        }

    }

    @Override
    public void importFrom(Context context, String... sources)
            throws IOException {
        // At least one source is required, and only the first one is used as the backup root.
        this.rootPath = sources[0];
        super.importFrom(context, sources);
    }

    @Override
    protected void readSource(Context context, String... sources)
            throws IOException {
        String headerFile = rootPath + "/summary";
        File file = new File(headerFile);
        // A directory without a summary file is rejected with a localized error message.
        if(!file.exists()) throw new IOException(context.getString(R.string.error_invalid_backup));
        else {
            FileInputStream headerStream = new FileInputStream(file);
            try {
                validateHeader(context, headerStream);
            } finally {
                headerStream.close();
            }
        }
    }

    @Override
    protected void importFolders(Context context) throws IOException {
        String folderDir = rootPath + "/folders";
        File foldersDir = new File(folderDir);
        if (foldersDir.exists()) {
            // Only subdirectories are imported and stray files are skipped. A missing folders
            // directory imports no folders.
            for (File dir : foldersDir.listFiles()) {
                if (dir.isDirectory()) {
                    importFolderDir(context, dir);
                }
            }
        }
    }

    @Override
    protected void importNotes(Context context) throws IOException {
        String notesDirStr = rootPath + "/notes";
        File notesDir = new File(notesDirStr);
        if (notesDir.exists()) {
            // Notes are imported in the order listFiles returns, which is not sorted here.
            for (File dir : notesDir.listFiles()) {
                if (dir.isDirectory()) {
                    importNoteFolder(context, dir);
                }
            }
        }
    }

    @Override
    protected void resetState(Context context, String... sources) {
        super.resetState(context, sources);
        // Existing reminders, notes and folders are deleted after the base state reset, so the
        // import replaces the current content rather than merging with it.
        clearData(context);
    }

}
