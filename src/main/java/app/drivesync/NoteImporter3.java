/*
 * Imports notes from a folder tree under a root DocumentFile. The tree holds a summary,
 * folders/<record>/meta, and notes/<record>/ with meta, note, note_markup and note_reminders. Each
 * file is looked up first with a .txt extension and then without. setRootFolder must be called
 * first. importFrom captures the content resolver and defers to NoteImporter.importFrom.
 * readSource, importFolders and importNotes read the tree through that resolver and pass the
 * streams to the base-class import methods.
 */
package app.drivesync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.beldetor.qnotelistfree.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import androidx.documentfile.provider.DocumentFile;

public class NoteImporter3 extends NoteImporter {

    private DocumentFile rootFolder = null;
    private WeakReference resolverRef = null;

    /**
     * The meta file is required, and a folder record without it aborts with an IOException. The
     * record directory's name is passed along with the stream.
     */
    private void importFolderRecord(Context context, DocumentFile folderDoc) throws IOException {
        DocumentFile metaDoc;
        metaDoc = folderDoc.findFile("meta.txt");
        if (null == metaDoc) {
            metaDoc = folderDoc.findFile("meta");
        }
        if (null == metaDoc) {
            throw new IOException("Meta file not found for folder record import");
        }

        // The stream is closed in finally even when importFolder throws.
        InputStream metaStream = getResolver().openInputStream(metaDoc.getUri());
        try {
            importFolder(context, metaStream, folderDoc.getName());
        }
        finally {
            if (metaStream != null)
                metaStream.close();
        }
    }

    /**
     * The meta and note files are required; markup and reminders are optional. A missing optional
     * file is skipped rather than failing the record.
     */
    private void importNoteRecord(Context context, DocumentFile noteDoc) throws IOException {
        DocumentFile metaDoc = noteDoc.findFile("meta.txt");
        if (null == metaDoc) {
            metaDoc = noteDoc.findFile("meta");
        }

        DocumentFile contentDoc = noteDoc.findFile("note.txt");
        if (null == contentDoc) {
            contentDoc = noteDoc.findFile("note");
        }

        DocumentFile markupDoc = noteDoc.findFile("note_markup.txt");
        if (null == markupDoc) {
            markupDoc = noteDoc.findFile("note_markup");
        }

        DocumentFile reminderDoc = noteDoc.findFile("note_reminders.txt");
        if (null == reminderDoc) {
            reminderDoc = noteDoc.findFile("note_reminders");
        }

        if (null == metaDoc) {
            throw new IOException("Meta file not found for note record import");
        }

        if (null == contentDoc) {
            throw new IOException("Note file not found for note record import");
        }


        // Nested try blocks close every stream that was opened, even when a later open or the
        // import throws. They close in reverse order: markup, then content, then meta.
        InputStream metaStream = getResolver().openInputStream(metaDoc.getUri());
        try {
            InputStream contentStream = getResolver().openInputStream(contentDoc.getUri());
            try {
                InputStream markupStream = markupDoc == null || !markupDoc.exists()
                        ? null
                        : getResolver().openInputStream(markupDoc.getUri());
                try {
                    // importNote gets the record directory's name and returns the new note's Uri.
                    // The reminders file is applied to that Uri through updateNote only after the
                    // note exists.
                    Uri noteUri = importNote(context,
                            contentStream,
                            markupStream,
                            metaStream,
                            noteDoc.getName());

                    if (null != reminderDoc && reminderDoc.exists()) {
                        InputStream reminderStream = getResolver().openInputStream(reminderDoc.getUri());
                        try {
                            updateNote(context, reminderStream, noteUri);
                        }
                        finally {
                            if (reminderStream != null) {
                                reminderStream.close();
                            }
                        }
                    }

                } finally {
                    if (markupStream != null)
                        markupStream.close();
                }
            }
            finally {
                if (contentStream != null)
                    contentStream.close();
            }
        }
        finally {
            if (metaStream != null)
                metaStream.close();
        }
    }

    /**
     * Returns null before importFrom has run, or once the resolver has been garbage-collected.
     */
    private ContentResolver getResolver() {
        return this.resolverRef != null ? (ContentResolver)this.resolverRef.get() : null;
    }

    /**
     * No check is made here. readSource, importFolders and importNotes all dereference rootFolder,
     * so it must be set before importFrom.
     */
    public void setRootFolder(DocumentFile root) {
        this.rootFolder = root;
    }

    /**
     * The resolver is captured before the base import runs, so every stream read goes through it.
     */
    @Override
    public void importFrom(Context context, String... params) throws IOException {
        this.resolverRef = new WeakReference(context.getContentResolver());

        super.importFrom(context, params);
    }

    @Override
    protected void readSource(Context context, String... params) throws IOException {

        // summary.txt is preferred over summary. Without either, the import stops with the
        // missing-summary string resource. The summary stream is only checked by validateHeader
        // and is closed afterwards.
        DocumentFile summaryDoc = this.rootFolder.findFile("summary.txt");
        if (null == summaryDoc) {
            summaryDoc = this.rootFolder.findFile("summary");
        }
        if (null == summaryDoc || !summaryDoc.exists()) {
            throw new IOException(context.getString(R.string.import_error_missing_summary));
        }

        InputStream summaryStream = getResolver().openInputStream(summaryDoc.getUri());
        try {
            validateHeader(context, summaryStream);
        }
        finally {
            if (summaryStream != null)
                summaryStream.close();
        }

    }

    @Override
    protected void importFolders(Context context) throws IOException {

        // A missing or non-directory "folders" entry is not an error; folder import is simply
        // skipped. Only subdirectories are treated as records. The first record that throws stops
        // the loop.
        DocumentFile foldersDoc = this.rootFolder.findFile("folders");
        if (null == foldersDoc || !foldersDoc.exists() || !foldersDoc.isDirectory())
            return;

        for (DocumentFile folder : foldersDoc.listFiles()) {
            if (folder.isDirectory())
                importFolderRecord(context, folder);
        }

    }

    @Override
    protected void importNotes(Context context) throws IOException {

        // Same rules as folders: no "notes" directory means no notes, and plain files inside it
        // are skipped.
        DocumentFile notesDoc = this.rootFolder.findFile("notes");
        if (null == notesDoc || !notesDoc.exists() || !notesDoc.isDirectory())
            return;

        for (DocumentFile noteRecord : notesDoc.listFiles()) {
            if (noteRecord.isDirectory())
                importNoteRecord(context, noteRecord);
        }

    }

    @Override
    protected void resetState(Context context, String... params) {
        // clearData runs after the base reset, on every reset.
        super.resetState(context, params);
        clearData(context);
    }
}
