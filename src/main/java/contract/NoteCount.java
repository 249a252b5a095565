/*
 * Holds the content URI for the provider's notescount path.
 */
package contract;

import android.net.Uri;

/**
 * Content URI of the note counts served by DataProvider.
 */
public final class NoteCount {
    public static final Uri CONTENT_URI = Uri.parse("content://com.beldetor.qnotelistfree.provider.DataProvider/notescount");
}
