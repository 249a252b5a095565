/*
 * Holds the content URI that callers use to query the provider's folders.
 */
package contract;

import android.net.Uri;

/**
 * Content URI of the folders served by DataProvider.
 */
public final class FolderUris {
    public static final Uri CONTENT_URI = Uri.parse("content://com.beldetor.qnotelistfree.provider.DataProvider/folders");
}
