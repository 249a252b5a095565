/*
 * Holds the content URI that addresses the provider's notes path.
 */
package contract;

import android.net.Uri;

/**
 * Content URI of the notes served by DataProvider.
 */
public final class NoteUris {
    public static final Uri CONTENT_URI = Uri.parse("content://com.beldetor.qnotelistfree.provider.DataProvider/notes");
}
