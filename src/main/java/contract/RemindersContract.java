/*
 * Holds the content URI under which the provider serves reminders.
 */
package contract;

import android.net.Uri;

/**
 * Content URI of the reminders served by DataProvider.
 */
public final class RemindersContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.beldetor.qnotelistfree.provider.DataProvider/reminders");
}
