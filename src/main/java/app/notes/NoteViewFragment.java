/*
 * Displays one note read-only and keeps it current. The note id comes from the "note" argument and
 * is loaded through NoteHelper's asynchronous cursor task; onCursorLoaded then fills the title,
 * date, priority and rich-content views. The loaded cursor is kept in noteCursor and watched by a
 * content observer, so a data change calls reloadNote, which closes that cursor and starts a fresh
 * load. Share, edit, delete and print act on the cursor's current row and can be reached both from
 * on-screen buttons and from the options menu. The host must implement NoteViewCallbacks, and
 * onResume looks up the view fields before it starts the load that fills them.
 */
package app.notes;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.base.BaseFragment;
import app.notes2.ActivityLauncher;
import app.notes2.DisplaySettings;
import app.notes2.NoteHelper;
import contract.NoteUris;
import contract.RemindersContract;
import com.beldetor.library.ChattyScrollView;
import com.beldetor.library.CursorCache;
import com.beldetor.library.LazyLoadingRichTextView;
import com.beldetor.library.SpanSerializer;
import com.beldetor.library.WebViewPrinter;
import com.beldetor.qnotelistfree.FolderDrawerActivity;
import com.beldetor.qnotelistfree.R;

import java.util.Date;

public class NoteViewFragment extends BaseFragment implements NoteHelper.CursorLoadedListener {
    /**
     * Columns are read by index elsewhere, so this order must not change: 0 id, 1 title, 2 text, 3
     * priority, 5 progress (read as a completed flag), 6 completed date, 9 deleted, 10 markup, 11
     * planned date, 12 background color, 13 modified date and 14 guid.
     */
    private static final String[] NOTE_PROJECTION = { "_id", "title", "textcontent",
            "priority", "folder_title", "progress", "completed_date",
            "created_date", "folder", "deleted", "textcontent_markup",
            "planned_date", "background_color", "modified_date", "guid" };

    /**
     * onCursorLoaded reads only column 0, the reminder's own id; the other columns are fetched
     * along with it.
     */
    private static final String[] REMINDER_PROJECTION = {"_id", "guid",
            "notification_sound", "notification_vibrate", "reminder_offset",
            "reminder_offset_type", "reminder_offset_unit",
            "modified_date", "created_date", "snooze", "shown"};

    /**
     * The host activity provides these callbacks, and onAttach checks for them; the fragment
     * reports deletion and a missing row through them and takes its scroll container from them.
     */
    public interface NoteViewCallbacks {
        public void setBackgroundColor2(String color);
        public void onNoteDeleted();
        public void onNoteMissing();
        public ChattyScrollView getChattyScrollView();
    }

    private TextView titleView = null;
    private TextView dateView = null;
    private TextView priorityView = null;
    private LazyLoadingRichTextView contentView = null;
    private Cursor noteCursor = null;
    /**
     * Set in onAttach and cleared in onDetach, so the delete paths check it for null before they
     * call it.
     */
    private NoteViewCallbacks callbacks = null;
    CursorCache dataHelper = null;

    /**
     * Holds the pending asynchronous load. Each path that starts a new load or leaves the screen
     * cancels the old one first, so a stale result cannot replace the current note.
     */
    NoteHelper.CursorLoadTask loadTask = null;
    /**
     * Keeps the off-screen print WebView referenced from printNote until its page has finished
     * loading.
     */
    private WebView webView = null;
    private boolean showActions = false;

    /**
     * Registered on each loaded cursor, so any change to the note's data reloads it. onDetach and
     * onDestroy set it to null after they unregister it.
     */
    ContentObserver observer = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            NoteViewFragment.this.reloadNote();
            super.onChange(selfChange);
        }
    };
    /**
     * When false, onActivityCreated hides and disables the edit button.
     */
    private boolean showEditor = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.note, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        dataHelper = new CursorCache(getActivity());
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof NoteViewCallbacks)) {
            throw new IllegalStateException("Activity must implement ViewNoteFragment callbacks.");
        }

        this.callbacks = (NoteViewCallbacks)context;
    }

    /**
     * Closes the current cursor first, so the observer stops firing for the old row, then cancels
     * any pending load. Without a "note" argument nothing is loaded and the views keep what they
     * show.
     */
    private void reloadNote() {

        if(this.noteCursor != null) {
            if(this.observer != null)
                this.noteCursor.unregisterContentObserver(this.observer);
            this.noteCursor.close();
            this.noteCursor = null;
        }

        // A detached fragment has no activity to load with, so the close above is the only effect.
        if(getActivity() == null)
            return;

        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        if(getArguments().containsKey("note")) {
            long noteId = getArguments().getLong("note");
            // The result comes back in onCursorLoaded, because this fragment is passed as the
            // listener.
            this.loadTask = NoteHelper.loadNoteCursor(getActivity(), NOTE_PROJECTION, noteId, this);
        }
    }

    /**
     * Reads the guid (column 14) and the modified date (column 13), and formats the date and time
     * with the device's locale settings.
     */
    private String buildDebugInfo(Cursor note) {
        String guid = note.getString(14);
        Date d = new Date(note.getLong(13));
        String message = "Debug info:\n" + guid + "\n" + String.format("Record modified: %1$s", DateFormat.getDateFormat(getActivity()).format(d)) + " " + DateFormat.getTimeFormat(getActivity()).format(d);
        return message;
    }

    /**
     * Priorities above 7 map to very high, 6 and 7 to high, and 4 and 5 to medium; anything lower
     * gives an empty label. For example, 6 gives the high label, while 3 passes the visibility
     * check in onCursorLoaded but shows empty text.
     */
    private String priorityLabel(int priority) {
        String priorityLabel = "";
        if (priority > 7) {
            priorityLabel = getString(R.string.priority_prepend, getString(R.string.priority_very_high));
        }
        else if (priority > 5) {
            priorityLabel = getString(R.string.priority_prepend, getString(R.string.priority_high));
        }
        else if (priority > 3) {
            priorityLabel = getString(R.string.priority_prepend, getString(R.string.priority_medium));
        }
        else {
            priorityLabel = "";
        }

        return priorityLabel;
    }

    /**
     * Renders the title and content into an off-screen WebView as HTML, and starts printing only
     * in onPageFinished, once the page is laid out.
     */
    private void printNote() {
        WebView printView = new WebView(getActivity());
        printView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load links itself instead of passing them to
                // another app.
                return false;
            }
            @Override
            public void onPageFinished(WebView webView, String url) {
                WebViewPrinter.printWebView(getActivity(), webView, getString(R.string.app_name) + " Document");
                NoteViewFragment.this.webView = null;
            }
        });
        Spannable content = this.contentView.getLazyLoadingText();
        SpannableStringBuilder styledText = new SpannableStringBuilder(content);
        CharSequence title = this.titleView.getText();
        if (title.length() > 0) {
            // The four line breaks separate the title from the body. The size span covers only the
            // title's characters: a title "Shopping" gets size 36 on characters 0 to 8.
            styledText.insert(0, title + "\n\n\n\n");
            styledText.setSpan(new AbsoluteSizeSpan(36), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        // Html.toHtml turns the spans into markup, so the note's formatting and the larger title
        // carry into the printout.
        String html = Html.toHtml(styledText);
        printView.loadDataWithBaseURL(null,
                html, "text/HTML", "UTF-8", null);
        this.webView = printView;
    }

    private void shareNote() {
        if (noteCursor == null) {
            return;
        }

        long id = this.noteCursor.getLong(0);
        NoteHelper.shareNote(getActivity(), id);
    }

    /**
     * Used by the delete button and the delete menu item. It stops observing, passes the cursor to
     * NoteHelper.deleteNoteFromCursor, then closes it so that no later action uses it.
     */
    private void releaseCursor() {
        if(this.noteCursor == null)
            return;
        this.noteCursor.unregisterContentObserver(observer);
        NoteHelper.deleteNoteFromCursor(getActivity(), this.noteCursor, null, true);
        this.noteCursor.close();
        this.noteCursor = null;
    }

    /**
     * True only when a row is loaded and its deleted column (9) is 1; it is false before any load.
     */
    public boolean isDeleted() {
        if(this.noteCursor != null && !this.noteCursor.isAfterLast() && this.noteCursor.getInt(9) == 1)
            return true;
        return false;
    }

    /**
     * Builds the note's content URI from its id and goes through NoteHelper's confirmation. A
     * cursor positioned on a row must already be loaded.
     */
    public void deleteNote() {
        long id = this.noteCursor.getLong(0);
        Uri noteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, id);
        NoteHelper.confirmDeleteNote(getActivity(), noteUri, true);
    }

    /**
     * The toast appears only when restoreNote reports success.
     */
    public void copyNote() {
        if (NoteHelper.restoreNote(getActivity(), this.noteCursor, dataHelper)) {
            Toast.makeText(getActivity(), R.string.note_copied_splitted, Toast.LENGTH_SHORT).show();
        }
    }

    public void setCallbacks(NoteViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setEditable(boolean showEditor) {
        this.showEditor = showEditor;
    }

    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    /**
     * Forwarded to the host; onCursorLoaded passes an empty string when the note has no color.
     */
    public void setBackgroundColor(String color) {
        if (this.callbacks != null) {
            this.callbacks.setBackgroundColor2(color);
        }
    }

    /**
     * Button visibility is decided once, here, from showActions and showEditor, so their setters
     * must run before this point to take effect.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ImageView detailEditView = getView().findViewById(R.id.detail_edit_view);
        if (!this.showActions) {
            getView().findViewById(R.id.detail_share_view).setVisibility(View.GONE);
            detailEditView.setVisibility(View.GONE);
            getView().findViewById(R.id.detail_delete_view).setVisibility(View.GONE);
            getView().findViewById(R.id.detail_print_view).setVisibility(View.GONE);
        }

        // The edit button is also disabled here, not only hidden.
        if (!this.showEditor) {
            detailEditView.setVisibility(View.GONE);
            detailEditView.setEnabled(false);
        }

        getView().findViewById(R.id.detail_share_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote();
            }
        });

        detailEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editNote();
            }
        });

        getView().findViewById(R.id.detail_delete_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is released before the host is told, so the fragment no longer holds
                // it if the host removes the fragment in response.
                releaseCursor();
                if (NoteViewFragment.this.callbacks != null) {
                    NoteViewFragment.this.callbacks.onNoteDeleted();
                }
            }
        });

        getView().findViewById(R.id.detail_print_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printNote();
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_noteview_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each menu action calls the same method as its on-screen button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item == null)
            return super.onOptionsItemSelected(item);

        switch(item.getItemId()) {
            case R.id.menu_print:
                printNote();
                return true;
            case R.id.menu_share:
                shareNote();
                return true;
            case R.id.menu_edit:
                editNote();
                return true;
            case R.id.menu_delete:
                releaseCursor();
                if(this.callbacks != null)
                    this.callbacks.onNoteDeleted();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Loads are cancelled on pause; onResume starts a fresh one when the fragment resumes.
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up again whenever the fragment's view has been created anew, so the
        // fields never point at views of an earlier layout.
        if(this.titleView != getView().findViewById(R.id.titleView)) {
            this.titleView = getView().findViewById(R.id.titleView);
            this.dateView = getView().findViewById(R.id.dateView);
            this.priorityView = getView().findViewById(R.id.priorityView);
            this.contentView = getView().findViewById(R.id.contentView);
            // callbacks is non-null here because onAttach has already checked and set it.
            this.contentView.setChattyScrollView(this.callbacks.getChattyScrollView());
        }

        // Each resume starts a fresh load, whose result replaces any cursor kept from before the
        // pause.
        this.reloadNote();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters and closes the cursor, then drops the host reference once the fragment
        // leaves its activity.
        if(this.noteCursor != null) {
            if(this.observer != null) {
                this.noteCursor.unregisterContentObserver(this.observer);
                this.observer = null;
            }
            this.noteCursor.close();
            this.noteCursor = null;
        }
        this.callbacks = null;
    }

    /**
     * Cancels any load, closes the cursor and clears the cache created in onCreate.
     */
    @Override
    public void onDestroy() {

        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if(this.noteCursor != null) {
            if(this.observer != null) {
                this.noteCursor.unregisterContentObserver(this.observer);
                this.observer = null;
            }
            this.noteCursor.close();
            this.noteCursor = null;
        }

        if(this.dataHelper != null) {
            this.dataHelper.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        DrawerLayout drawer = null;
        if(this.getActivity() != null)
            drawer = ((FolderDrawerActivity)this.getActivity()).getDrawerLayout();
        boolean drawerOpen = false;
        if(drawer != null)
            drawerOpen = drawer.isDrawerOpen(Gravity.START);
        // The deleted-items group is hidden for a deleted note; otherwise it is shown unless the
        // drawer at the start edge is open.
        if(this.noteCursor != null && !noteCursor.isAfterLast() && this.noteCursor.getInt(9) == 1)
            menu.setGroupVisible(R.id.deleted_items_menu, false);
        else
            menu.setGroupVisible(R.id.deleted_items_menu, !drawerOpen);

        // These items are hidden when showActions is true, because onActivityCreated then keeps
        // the matching on-screen buttons visible.
        if (this.showActions) {
            hideMenuItem(menu, R.id.menu_share);
            hideMenuItem(menu, R.id.menu_edit);
            hideMenuItem(menu, R.id.menu_delete);
            hideMenuItem(menu, R.id.menu_print);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called by the load task. It clears loadTask, swaps in the new cursor and fills the views
     * from the first row. An empty result calls onNoteMissing; a null cursor shows the
     * no-note-selected text.
     */
    @Override
    public void onCursorLoaded(Cursor newCursor) {
        this.loadTask = null;

        if(getActivity() == null)
            return;

        if(this.noteCursor != null) {
            if(this.observer != null)
                this.noteCursor.unregisterContentObserver(this.observer);
            this.noteCursor.close();
            this.noteCursor = null;
        }

        this.noteCursor = newCursor;

        if(this.noteCursor != null) {
            // The observer is registered before moveToFirst, so a missing note is still watched
            // and reloads if the row appears.
            this.noteCursor.registerContentObserver(this.observer);

            if(!this.noteCursor.moveToFirst()) {
                if(this.callbacks != null) {
                    this.callbacks.onNoteMissing();
                }
                return;
            }

            boolean alarmSet = false;
            long rowId = this.noteCursor.getLong(0);
            ContentResolver cr = getActivity().getContentResolver();
            // Reminders for this note come sorted newest reminder_date first, so the first row is
            // the most recent one.
            final Cursor reminders = cr.query(
                    RemindersContract.CONTENT_URI, REMINDER_PROJECTION, "note = ?",
                    new String[] { String.valueOf(rowId) },
                    "reminders.reminder_date DESC");
            try {
                alarmSet = reminders != null && reminders.moveToFirst();

                // rowId is reused here: the notification with tag "note list reminder" and that
                // reminder's id, cast to int, is cancelled.
                if (alarmSet) {
                    rowId = reminders.getLong(0);
                    NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel("note list reminder", (int)rowId);
                }
            } finally {
                if (reminders != null) {
                    reminders.close();
                }
            }

            this.titleView.setText(this.noteCursor.getString(1));
            // Shows the planned date from column 11. The time is added only when a reminder
            // exists, so a note without one shows the date alone.
            Date d = new Date(this.noteCursor.getLong(11));
            String sdate = DateFormat.getDateFormat(getActivity()).format(d);
            if (alarmSet) {
                sdate += " " + DateFormat.getTimeFormat(getActivity()).format(d);
            }

            // A progress value of 1 adds a second line with the completed date from column 6.
            int completed = this.noteCursor.getInt(5);
            if(completed == 1) {
                d = new Date(this.noteCursor.getLong(6));
                String completedDate = DateFormat.getDateFormat(getActivity()).format(d);
                sdate += "\n" + String.format(getString(R.string.completed_on), completedDate);
            }

            if(DisplaySettings.isDebugInfoShown(getActivity())) {
                sdate += "\n" + this.buildDebugInfo(this.noteCursor);
            }

            this.dateView.setText(sdate);

            // Priorities 0 to 2 hide the view; 3 and above show the label from priorityLabel.
            int priority = this.noteCursor.getInt(3);
            if (priority <= 2) {
                this.priorityView.setVisibility(View.GONE);
            } else {
                this.priorityView.setVisibility(View.VISIBLE);
                this.priorityView.setText(this.priorityLabel(priority));
            }
            if(this.noteCursor.isNull(12))
                this.setBackgroundColor("");
            else
                this.setBackgroundColor(this.noteCursor.getString(12));

            // Takes the plain text from column 2 and reapplies styles from the serialized markup
            // in column 10; null or empty markup leaves plain text.
            SpannableString ss = new SpannableString(this.noteCursor.getString(2));
            String markupData =  this.noteCursor.getString(10);
            if(markupData != null && !markupData.equals("")) {
                SpanSerializer.deserialize(ss, markupData);
            }
            this.contentView.setLazyLoadingText(ss);
        }
        else {
            this.getActivity().setTitle(getText(R.string.no_note_selected));
            this.titleView.setText(getText(R.string.text_no_note_selected));
        }

        // The menu depends on the deleted flag of the row just loaded, so it is rebuilt.
        this.getActivity().invalidateOptionsMenu();
    }

    public void editNote() {
        if (this.noteCursor == null) {
            return;
        }

        long id = this.noteCursor.getLong(0);
        ActivityLauncher.openEditNote(getActivity(), id, true);
    }
}
