/*
 * Edits one note row held by a content provider, keeping an extra auto-save copy of unsaved
 * changes. onCreate reads the arguments: a "Uri" argument means an existing note, otherwise
 * onActivityCreated inserts a new empty row first. onActivityCreated then binds the widgets and
 * listeners and loads either a pending auto-save copy or the note itself. Every user edit goes
 * through markDirty, which sets the dirty flag behind the save menu item. onPause writes dirty,
 * unfinished edits to an auto-save row that points at the note's id, while saveNote updates the
 * note row, adds, updates or deletes its reminder row and deletes the auto-save copy; the host
 * activity receives each outcome through EditNoteCallbacks.
 */
package app.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.adapter.ItemArrayAdapter;
import app.base.BaseFragment;
import app.dialog.ActionDialog;
import app.drivesync.SyncStatus;
import contract.NoteUris;
import contract.RemindersContract;
import app.notes2.ColorThemes;
import app.notes2.PictureHelper;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.beldetor.library.ColorResolver;
import com.beldetor.library.CursorCache;
import com.beldetor.library.DisplayUtils;
import com.beldetor.library.RichEditMarkupBar;
import com.beldetor.library.StyledEditText;
import com.beldetor.qnotelistfree.EditNoteActivity;
import com.beldetor.qnotelistfree.NoteEditText;
import com.beldetor.qnotelistfree.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class EditNoteFragment extends BaseFragment
{
    /**
     * Column order matters: loadNote reads these columns by position (1 title, 2 content, 3
     * markup, 4 folder, 5 priority, 6 progress, 7 planned date, 9 background color), and
     * onActivityCreated reads 0 (id) and 8 (modified date) from the auto-save cursor, so
     * reordering or inserting entries shifts those reads.
     */
    private static final String[] NOTE_PROJECTION = new String[]{
            "_id",
            "title",
            "textcontent",
            "textcontent_markup",
            "folder",
            "priority",
            "progress",
            "planned_date",
            "modified_date",
            "background_color"

    };

    /**
     * Positional as well: ReminderData.load reads indexes 1 through 10 and saveNote reads index 0
     * as the reminder row id to build its Uri.
     */
    private static final String[] REMINDER_PROJECTION = new String[]{
            "_id",
            "guid",
            "notification_sound",
            "notification_vibrate",
            "reminder_offset",
            "reminder_offset_type",
            "reminder_offset_unit",
            "modified_date",
            "created_date",
            "snooze",
            "shown"
    };

    /**
     * The host activity must implement this; onAttach throws otherwise. The host owns the current
     * folder id, which fillValues reads and loadNote and insertNewNote write, and it is told when
     * the note is finished, deleted, saved or recolored.
     */
    public interface EditNoteCallbacks {
        void onNoteFinished();

        void onNoteDeleted();

        void onNoteSaved();

        void onColorChanged(String aFolderColor);

        long getFolder();

        void setFolder(long aValue);
    }

    /**
     * Cursor cache whose queries are keyed by name ("Reminder", "AutoSave", "Main"); it is created
     * at the end of onCreate and cleared in onDestroyView.
     */
    CursorCache databaseHelper;

    /**
     * The note row being edited, set in onCreate from the "Uri" argument or by insertNewNote.
     * Several methods parse its last path segment as a long, so it has to end in the numeric row
     * id.
     */
    private Uri noteUri;

    /**
     * Used to decide which action to perform
     */
    private int editMode = 0;

    /**
     * Used to restore the original state of a note if we have to cancel
     */
    private int originalState;

    /**
     * Assigned in onAttach and set back to null in onDetach; saveNote, fillValues, insertNewNote
     * and discardNote call it without a null check, so they only run while the fragment is
     * attached.
     */
    private EditNoteCallbacks callbacks = null;

    /**
     * Built in onCreate and attached to the spinner in onActivityCreated; loadNote searches it to
     * map a stored priority to a spinner position.
     */
    private ItemArrayAdapter priorityAdapter = null;

    /**
     * A non-null cursor means a note is loaded; saveNote and saveNewNote do nothing without it.
     * Closing it and setting it to null, as deleteNote, discardNote and saveAndClose do, ends
     * editing of that note.
     */
    private Cursor noteCursor;

    private EditText titleView;

    private Spinner prioritySpinner;

    private NoteEditText contentView;

    private CheckBox progressCheckBox;

    private TextView dateLabel;

    private TextView timeView;

    private View reminderLayout;

    private TextView dateView;

    /**
     * Set false by loadNote and true by discardNote; onPause writes no auto-save copy once it is
     * true.
     */
    private Boolean finished = false;

    /**
     * Null means the note has no reminder. The add and remove listeners switch it, and saveNote
     * mirrors it into the reminders table by insert, update or delete.
     */
    private ReminderData reminder = null;

    /**
     * Short animation time of the platform, read in onCreate and shared by both reminder/date
     * transitions.
     */
    private int animationDuration;

    /**
     * Planned date in epoch milliseconds. getCalendar unboxes it, so it must be set (by loadNote
     * from column 7) before any date or time helper or updateDateTimeViews runs.
     */
    private Long plannedDate;

    /**
     * The empty string stands for no color: fillValues then stores NULL, and loadNote maps a NULL
     * column back to the empty string.
     */
    private String folderColor = "";

    /**
     * Uri of the auto save note of the current note only
     */
    private Uri autoSaveUri = null;

    /**
     * ID of the ignored auto save note in the current session.
     * When the auto save note with this ID is found in onActivityCreated we don't show the
     * auto save notification in that session.
     */
    private long sessionAutoSaveId = -1;

    /**
     * One calendar shared by all date helpers; getCalendar resets it to plannedDate on every call,
     * so a read never sees a value from an earlier planned date.
     */
    Calendar calendar = null;

    /**
     * Shown and enabled state of the save menu item in onPrepareOptionsMenu, and the condition for
     * the auto-save copy in onPause.
     */
    private boolean dirty = false;

    /**
     * A click listener rather than a checked-change listener, so the programmatic setChecked calls
     * in loadNote and clearFields do not mark the note dirty; only a tap by the user does.
     */
    private View.OnClickListener progressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View aArg0) {
            markDirty(true);
        }
    };

    /**
     * Also fires when loadNote sets the text in code; loadNote makes up for that by resetting
     * dirty with markDirty(hasSharedText()) at its end.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence aS, int aI, int aI2, int aI3) {
        }

        @Override
        public void beforeTextChanged(CharSequence aS, int aI, int aI2, int aI3) {
        }

        @Override
        public void afterTextChanged(Editable aEditable) {
            markDirty(true);
        }

    };

    /**
     * Span changes such as bold or color alter the stored markup without changing the text, so
     * they need their own listener to mark the note dirty.
     */
    private StyledEditText.StyleChangeListener contentSpanListener = new StyledEditText.StyleChangeListener() {
        @Override
        public void onStyleChanged() {
            markDirty(true);
        }
    };

    private TextWatcher titleWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence aS, int aI, int aI2, int aI3) {
        }

        @Override
        public void beforeTextChanged(CharSequence aS, int aI, int aI2, int aI3) {
        }

        @Override
        public void afterTextChanged(Editable aEditable) {
            markDirty(true);
        }

    };

    /**
     * Skips the first selection callback. The spinner reports a selection once when it is
     * populated or set in code, and that should not count as an edit. The flag is never reset, so
     * only that very first callback is ignored.
     */
    private boolean spinnerInitialized = false;
    private AdapterView.OnItemSelectedListener prioritySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> aAdapterView, View aView, int aI,
                                   long aL) {
            // Example: the load triggers the callback with position 0 and the flag becomes true; a
            // later user pick of position 2 then calls markDirty(true).
            if (spinnerInitialized == false)
                spinnerInitialized = true;
            else
                markDirty(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> aAdapterView) {
        }
    };

    /**
     * Opens a date picker seeded with the current planned day. The chosen day is combined with the
     * existing hour and minute, so changing the date never moves the time of day.
     */
    private final View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View aV) {
            // The picker needs the activity's fragment manager, so nothing is shown while the
            // activity is missing or finishing.
            if (getActivity() == null || getActivity().isFinishing()) return;
            FragmentManager fm = getActivity().getSupportFragmentManager();
            CalendarDatePickerDialogFragment datePickerFragment = CalendarDatePickerDialogFragment
                    .newInstance(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                            @Override
                            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear,
                                                  int dayOfMonth) {
                            // Example: the old value is 09:30 on some day and the user picks
                            // another day; the new plannedDate is 09:30 on the picked day.
                            // monthOfYear is handed straight to the GregorianCalendar constructor.
                            Calendar lCal = new GregorianCalendar(year, monthOfYear,
                                    dayOfMonth, getHour(), getMinute());
                            plannedDate = lCal.getTimeInMillis();
                            // Sets the flag and refreshes the menu directly, which has the same
                            // effect as markDirty(true).
                            dirty = true;
                            updateDateTimeViews();
                            if (getActivity() != null) {
                                getActivity().invalidateOptionsMenu();
                            }
                        }
                        }, getYear(), getMonth(), getDay()
                    );
            datePickerFragment.show(fm, "fragment_date_picker_name");

        }
    };

    /**
     * Opens a radial time picker seeded with the current hour and minute; the chosen time keeps
     * the current year, month and day.
     */
    private final View.OnClickListener timeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View aV) {
            if (getActivity() == null || getActivity().isFinishing()) return;

            RadialTimePickerDialogFragment timePickerFragment = RadialTimePickerDialogFragment
                    .newInstance(new RadialTimePickerDialogFragment.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay,
                                                  int minute) {
                            // Rebuilds the date from the shared calendar before assigning, so only
                            // hour and minute change; seconds and milliseconds fall to zero.
                            Calendar lCal = new GregorianCalendar(getYear(), getMonth(),
                                    getDay(), hourOfDay, minute);
                            plannedDate = lCal.getTimeInMillis();
                            updateDateTimeViews();
                            markDirty(true);
                        }
                        }, getHour(), getMinute(), DateFormat.is24HourFormat(getActivity())

                    );
            timePickerFragment.show(getActivity().getSupportFragmentManager(),
                    "fragment_time_picker_name");
        }
    };

    /**
     * Creates a reminder with offset 0, offset type 1 and offset unit 1. It moves the planned time
     * to 12:00 on the current planned day, then animates from the date label to the reminder
     * fields and tells the host that a reminder was added.
     */
    private final View.OnClickListener reminderAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only one reminder per note is kept, so a second tap while one exists does nothing.
            if (reminder != null)
                return;

            reminder = new ReminderData();
            reminder.setReminderOffset(0);
            reminder.setOffsetType(1);
            reminder.setOffsetUnit(1);


            // Hour 12, minute 0 of the current planned day; for example, 08:15 becomes 12:00 on
            // the same day.
            Calendar lCal = new GregorianCalendar(getYear(), getMonth(),
                    getDay(), 12, 0);
            plannedDate = lCal.getTimeInMillis();
            updateDateTimeViews();

            showReminderFields();
            markDirty(true);
            ((EditNoteActivity)getActivity()).setReminderAdded(true);
        }
    };

    /**
     * Drops the in-memory reminder; the reminder row is only deleted from the table when saveNote
     * finds reminder null.
     */
    private final View.OnClickListener reminderRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Removing the reminder resets the time of day to midnight on the current planned day.
            reminder = null;
            Calendar lCal = new GregorianCalendar(getYear(), getMonth(),
                    getDay(), 0, 0);
            plannedDate = lCal.getTimeInMillis();

            // The animation ends with the reminder layout GONE and the date label and add icon
            // visible.
            showDateFields();
            markDirty(true);
        }
    };

    private Uri photoUri = null;

    /**
     * True only when the arguments hold a non-null Intent.EXTRA_TEXT; loadNote uses this to keep a
     * note created from shared text marked dirty, since that text is not yet stored.
     */
    private boolean hasSharedText() {

        String lSharedText = null;

        if (getArguments() != null) {

            if (getArguments().containsKey(Intent.EXTRA_TEXT)) {
                lSharedText = getArguments()
                        .getString(Intent.EXTRA_TEXT);
            }
        }

        if (lSharedText != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Called after the row is deleted; the text watchers fire on these changes and set dirty.
     */
    private void clearFields() {
        titleView.setText("");
        contentView.setText("");
        progressCheckBox.setChecked(false);
    }


    /**
     * Writes the current widget state as a new auto-save row whose auto_save_note column holds the
     * original note's id, after removing any earlier auto-save copy, so at most one copy exists at
     * a time. It records the new id in sessionAutoSaveId so that onActivityCreated can hide the
     * notice for this session's own copy, and it copies any reminder onto that row.
     */
    private void saveNewNote() {
        //delete the previous auto save note if there is any
        deleteEmptyAutoSave();
        android.content.ContentValues lValues;

        // Nothing is written unless a note is loaded.
        if (noteCursor != null) {
            lValues = new android.content.ContentValues();
            fillValues(lValues);

            //save note as auto save note
            lValues.put("auto_save_note", Long.parseLong(noteUri.getLastPathSegment()));

            //insert it
            try {
                // The auto-save copy is inserted as a new note row through the same notes Uri as
                // ordinary notes.
                autoSaveUri = getActivity().getContentResolver().insert(NoteUris.CONTENT_URI, lValues);
                // If insert returns null, getLastPathSegment throws NullPointerException, which
                // the catch below logs, and the reminder copy is skipped.
                sessionAutoSaveId = Long.parseLong(autoSaveUri.getLastPathSegment());

                // The reminder copy points at the auto-save row's id, not at the original note.
                if (reminder != null) {
                    android.content.ContentValues lReminderValues = new android.content.ContentValues();
                    reminder.toContentValues(lReminderValues, plannedDate);
                    lReminderValues.put("note", Long.parseLong(autoSaveUri.getLastPathSegment()));
                    getActivity().getContentResolver().insert(RemindersContract.CONTENT_URI, lReminderValues);
                }
            } catch (NullPointerException e) {
                // Only the message of the NullPointerException is logged; the auto-save attempt is
                // then abandoned.
                Log.e("EditNoteFragment", e.getMessage());
            }
        }
    }

    /**
     * Deletes the current auto save note if it still exists.
     */
    private void deleteEmptyAutoSave() {
        //query current auto save note if available
        if (autoSaveUri != null) {
            //query for the current auto save note
            Cursor lCalendars = getActivity().getContentResolver().query(autoSaveUri,
                    EditNoteFragment.NOTE_PROJECTION, null, null,
                    "notes.planned_date DESC");

            // Deletes only when the query still returns a row; if the copy is already gone,
            // autoSaveUri keeps its value.
            boolean lHasData = false;
            try {
                if (lCalendars != null) {
                    if (lCalendars.getCount() > 0) {
                        lHasData = true;
                    }
                }

            } finally {
                // The cursor is closed in finally so it is released even if getCount throws.
                if (lCalendars != null)
                    lCalendars.close();
            }

            //delete it if it was found
            if (lHasData) {
                // Clearing autoSaveUri after the delete keeps a later call from deleting the same
                // Uri again.
                getActivity().getContentResolver().delete(autoSaveUri, null, null);
                autoSaveUri = null;
            }
        }
    }

    /**
     * Returns -1 when no folder has been saved yet; insertNewNote then refuses to insert.
     */
    private long getLastSelectedFolder() {
        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        return lSharedPreferences.getLong("last_selected_folder", -1);
    }

    /**
     * Fills the note columns from the widgets; saveNote and saveNewNote both use it, so the
     * original row and the auto-save row carry the same column set. modified_date and
     * note_edited_dated receive one shared timestamp.
     */
    private void fillValues(android.content.ContentValues aValues) {
        long lModifiedDate = System.currentTimeMillis();
        aValues.put("modified_date", lModifiedDate);
        aValues.put("note_edited_dated", lModifiedDate);

        String lTitleText = titleView.getText().toString();
        // An empty title is stored as the hint text (the system "untitled" string); loadNote
        // reverses this by showing an empty field when the stored title equals the hint.
        if (lTitleText.equals("")) {
            aValues.put("title", titleView.getHint().toString());
        } else {
            aValues.put("title", lTitleText);
        }

        aValues.put("textcontent", contentView.getText().toString());
        // Plain text and styling are stored apart; loadNote puts the text back first and then
        // applies the spans from this string.
        aValues.put("textcontent_markup", contentView.getSpansAsString());

        if (folderColor.equals("")) {
            aValues.putNull("background_color");
        } else {
            aValues.put("background_color", folderColor);
        }
        // The folder comes from the host, which loadNote and insertNewNote keep up to date.
        aValues.put("folder", callbacks.getFolder());
        // Casts the selected spinner item to PriorityItem, so every adapter item must be of that
        // type.
        aValues.put("priority", ((ItemArrayAdapter.PriorityItem)prioritySpinner.getSelectedItem()).getPriority());

        // Progress is stored as 1 or 0; loadNote treats only 1 as checked.
        if (progressCheckBox.isChecked()) {
            aValues.put("progress", 1);
        } else {
            aValues.put("progress", 0);
        }

        aValues.put("planned_date", plannedDate);
    }

    /**
     * Every date helper goes through here, so each read reflects the current plannedDate.
     */
    private Calendar getCalendar() {
        calendar.setTimeInMillis(plannedDate);
        return calendar;
    }

    private int getDay() {
        return getCalendar().get(Calendar.DAY_OF_MONTH);
    }

    private int getHour() {
        return getCalendar().get(Calendar.HOUR_OF_DAY);
    }

    private int getMinute() {
        return getCalendar().get(Calendar.MINUTE);
    }

    /**
     * Zero-based, as Calendar.MONTH returns it, which matches the month argument of the
     * GregorianCalendar constructor used by the listeners.
     */
    private int getMonth() {
        return getCalendar().get(Calendar.MONTH);
    }

    private int getYear() {
        return getCalendar().get(Calendar.YEAR);
    }

    /**
     * Fades in the date label and the add-reminder icon, then fades and shrinks the reminder
     * layout. The layout is only hidden when its animation ends.
     */
    private void showDateFields() {

        //show date label first
        AnimationSet set = new AnimationSet(true);

        set.setInterpolator(new DecelerateInterpolator());
        // Fill-after keeps the views at alpha 1 after the fade-in ends.
        set.setFillAfter(true);

        Animation lshowDateAnimation = new AlphaAnimation(0.0f, 1.0f);
        lshowDateAnimation.setDuration(animationDuration);

        set.addAnimation(lshowDateAnimation);
        set.setRepeatMode(0);

        dateLabel.startAnimation(set);
        // One animation instance drives both views, so they fade in together.
        getView().findViewById(R.id.reminder_add_image).startAnimation(set);

        dateLabel.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.reminder_add_image).setVisibility(View.VISIBLE);


        //and hide reminder layout next
        set = new AnimationSet(true);

        set.setInterpolator(new DecelerateInterpolator());

        Animation lfadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        // Shrinks from full size to zero around the view's center (0.5, 0.5 relative to itself)
        // while fading out.
        Animation lScaleAnimation = new ScaleAnimation(1.0f, 0f, 1.0f, 0f, ScaleAnimation.RELATIVE_TO_SELF,
                0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        lfadeOutAnimation.setDuration(animationDuration);
        lScaleAnimation.setDuration(animationDuration);

        set.addAnimation(lfadeOutAnimation);
        set.addAnimation(lScaleAnimation);

        set.setRepeatMode(0);

        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation aAnimation) {

            }

            @Override
            public void onAnimationRepeat(Animation aAnimation) {

            }

            // This set has no fill-after, so when it ends the layout would snap back to full view;
            // setting it GONE here is what actually hides it.
            @Override
            public void onAnimationEnd(Animation aAnimation) {
                reminderLayout.setVisibility(View.GONE);
                dateLabel.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.reminder_add_image).setVisibility(View.VISIBLE);
            }
        });
        reminderLayout.startAnimation(set);
    }

    /**
     * Any nonzero value of this dimension resource counts as a large screen; setFolderColor picks
     * a themed drawable there and a plain color otherwise.
     */
    private boolean isLargeScreen() {
        float aValue = getResources().getDimension(R.dimen.color_layout_width);
        return !(aValue == 0);
    }


    /**
     * Copies the first row of the cursor into the widgets, then loads the note's newest reminder
     * and shows either the reminder fields or the date label without animation. An empty cursor
     * means the row is gone, so the note is discarded and the host finishes; a null cursor shows
     * the error title. The last step resets dirty, because setting widget values in code fires the
     * change listeners.
     */
    private void loadNote(Cursor aNoteCursor) {
        noteCursor = aNoteCursor;
        if (noteCursor != null) {
            if (noteCursor.getCount() == 0) {
                discardNote();
                return;
            }
            finished = false;
            noteCursor.moveToFirst();
            String aContentText = noteCursor
                    .getString(2);
            String aMarkupText = noteCursor
                    .getString(3);

            // In insert mode, shared text replaces the stored content and its markup is cleared,
            // so no stale spans are applied to text they were not made for.
            if (editMode == 1) {

                String aSharedText = null;

                if (getArguments() != null) {

                    if (getArguments().containsKey(Intent.EXTRA_TEXT)) {
                        aSharedText = getArguments()
                                .getString(Intent.EXTRA_TEXT);
                    }
                }

                if (aSharedText != null) {
                    aContentText = aSharedText;
                    aMarkupText = "";
                }
            }

            String aTitleText = noteCursor
                    .getString(1);

            // An untitled note shows an empty field, so the hint appears instead of the stored
            // hint text.
            if (aTitleText.equals(titleView.getHint().toString())) {
                titleView.setText("");
            } else {
                titleView.setTextKeepState(aTitleText);
            }

            // Folder ids are read as int here and handed to the host as a long.
            callbacks.setFolder(noteCursor
                    .getInt(4));

            int aPriority = noteCursor.getInt(5);

            // Linear search for the adapter position whose priority equals the stored value.
            // Example: adapter priorities [0, 1, 2] and a stored 2 give position 2; a stored 7
            // matches nothing and falls back to position 0.
            int aPrioritySelectedItem = -1;
            int i = 0;
            while (aPrioritySelectedItem == -1 && i < priorityAdapter.getCount()) {
                if (priorityAdapter.getPriorityAt(i) == aPriority) {
                    aPrioritySelectedItem = i;
                }
                i++;
            }

            if (aPrioritySelectedItem == -1) {
                aPrioritySelectedItem = 0;
            }
            prioritySpinner.setSelection(aPrioritySelectedItem);

            // setFolderColor also marks the note dirty and notifies the host; the final markDirty
            // call of this method resets the flag.
            if (noteCursor.isNull(9)) {
                setFolderColor("");
            } else {
                setFolderColor(noteCursor.getString(9));
            }

            contentView.setTextKeepState(aContentText);

            // Spans are applied after the text is set, since they refer to positions in that text.
            if (aMarkupText != null && !aMarkupText.equals("")) {
                contentView.setSpansFromString(aMarkupText);
            }

            progressCheckBox.setChecked((boolean)(noteCursor.getInt(6)==1));

            // Restores the caret from the values getFocusedFieldName and getSelectionPosition
            // produce. The position is clamped to the field length: a saved 50 with content of
            // length 20 puts the caret at 20.
            if (getArguments().containsKey("focus_edit")) {
                String aEditField = getArguments().getString("focus_edit");

                if (aEditField.equals("EditTextContent")) {
                    contentView.requestFocus();
                    int aPos = getArguments().getInt("focus_edit_position", 0);
                    int aContentLength = contentView.length();
                    aPos = Math.min(aContentLength, aPos);
                    contentView.setSelection(aPos);
                } else if (aEditField.equals("EditTitle")) {
                    titleView.requestFocus();
                    int aPos = getArguments().getInt("focus_edit_position", 0);
                    int aTitleLength = titleView.length();
                    aPos = Math.min(aTitleLength, aPos);
                    titleView.setSelection(aPos);
                }
            }

            // Must be set before updateDateTimeViews, which reads the date through getCalendar.
            plannedDate = noteCursor
                    .getLong(7);

            updateDateTimeViews();

            //read reminder if there is one
            Cursor lReminderCursor = databaseHelper.getManagedQuery("Reminder",
                    RemindersContract.CONTENT_URI, REMINDER_PROJECTION,
                    "note = ?",
                    new String[] { String.valueOf(noteCursor.getLong(0)) },
                    "reminders.reminder_date DESC");

            // Only the first row is used, the one with the newest reminder_date. Visibility is set
            // directly here, without the animations of the add and remove listeners.
            try {
                if (lReminderCursor != null && lReminderCursor.getCount() > 0) {
                    lReminderCursor.moveToFirst();
                    reminder = new ReminderData();
                    reminder.load(lReminderCursor);
                    reminderLayout.setVisibility(View.VISIBLE);
                    dateLabel.setVisibility(View.GONE);
                    getView().findViewById(R.id.reminder_add_image).setVisibility(View.GONE);
                } else {
                    reminder = null;
                    reminderLayout.setVisibility(View.GONE);
                    dateLabel.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.reminder_add_image).setVisibility(View.VISIBLE);
                }
            } finally {
                // Closed in finally so the cursor is released even if loading the reminder throws.
                if (lReminderCursor!=null)
                    lReminderCursor.close();
            }
        } else {
            // A null cursor leaves the other widgets empty and shows only the error title.
            titleView.setText(getText(R.string.error_title));
        }

        // Dirty ends up false unless shared text was placed in the note, which counts as unsaved.
        markDirty(hasSharedText());
    }

    /**
     * Attempts to cancel the edit and discard changes to database.
     */
    private void deleteNote() {
        // close the cursor and delete the note
        if (noteCursor != null) {
            // The cursor is closed and cleared before the row is deleted, so no later save tries
            // to write through it.
            noteCursor.close();
            noteCursor = null;

            // Deletes the note row itself, not only the auto-save copy.
            getActivity().getContentResolver().delete(noteUri, null, null);

            clearFields();

            // The host is only told when a note was actually loaded and deleted.
            if (callbacks != null) {
                callbacks.onNoteDeleted();

            }
        }
    }

    /**
     * Writes the edits to the original note row, then brings the reminder table in line with the
     * in-memory reminder: update the existing row, insert a new one, or delete it when the
     * reminder was removed. It also stores the folder as the last selected one and tells the host.
     * Any auto-save copy is removed first, because the real row now holds the edits.
     */
    private void saveNote() {
        // Without a loaded note there is nothing to save, and the host is not notified.
        if (noteCursor == null) {
            return;
        }

        // save current edits if note cursor is available
        //delete the auto save note
        deleteEmptyAutoSave();

        android.content.ContentValues lContentValues;

        lContentValues = new android.content.ContentValues();

        fillValues(lContentValues);

        //also update reminder
        Cursor lReminderCursor =  databaseHelper.getManagedQuery("Reminder",
                RemindersContract.CONTENT_URI, REMINDER_PROJECTION,
                "note = ?",
                new String[] { noteUri.getLastPathSegment() },
                "reminders.reminder_date DESC");



        Uri lReminderUri = null;
        // lReminderUri stays null when the note has no reminder row; the branches below use it to
        // choose update or insert, and whether to delete.
        if (lReminderCursor.getCount()>0) {
            lReminderCursor.moveToFirst();
            lReminderUri = Uri.withAppendedPath(RemindersContract.CONTENT_URI, String.valueOf(lReminderCursor.getLong(0)));
        }

        try {

            // The provider receives an UPDATE_REMINDERS value of false together with the note
            // columns; this method writes the reminder row itself in the steps that follow.
            lContentValues.put("UPDATE_REMINDERS", false);
            getActivity().getContentResolver().update(noteUri, lContentValues, null, null);

            // Four cases: reminder and row → update; reminder and no row → insert; no reminder but
            // a row → delete; neither → nothing.
            if (reminder != null) {
                android.content.ContentValues lReminderValues = new android.content.ContentValues();

                reminder.toContentValues(lReminderValues, plannedDate);
                lReminderValues.put("note", Long.parseLong(noteUri.getLastPathSegment()));

                if (lReminderUri != null) {
                    getActivity().getContentResolver().update(lReminderUri, lReminderValues, null, null);
                } else {
                    getActivity().getContentResolver().insert(RemindersContract.CONTENT_URI, lReminderValues);
                }
            } else {
                //delete reminder
                if (lReminderUri != null) {
                    getActivity().getContentResolver().delete(lReminderUri, null, null);
                }
            }
            // Remembering the folder lets a later new note without a "folder" argument start in
            // the same folder.
            saveLastSelectedFolder(callbacks.getFolder());
        } catch (NullPointerException e) {
            // A NullPointerException in the update steps is only logged; onNoteSaved below is
            // still called.
            Log.e("EditNoteFragment", e.getMessage());
        }
        callbacks.onNoteSaved();
    }

    /**
     * commit writes synchronously, so the value is stored before this call returns.
     */
    private void saveLastSelectedFolder(long aFolderId) {
        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        SharedPreferences.Editor lEditor = lSharedPreferences.edit();
        lEditor.putLong("last_selected_folder", aFolderId);
        lEditor.commit();
    }

    /**
     * True lets the top bar appear on swipe and the bottom bar appear on a text selection; false
     * makes the bottom bar appear when the field gains focus.
     */
    private void setMarkupBarAutoShow(boolean aAutoShow) {
        RichEditMarkupBar lMarkupBarTop = (RichEditMarkupBar)getView().findViewById(R.id.markup_bar_main);
        lMarkupBarTop.setShowOnSwipe(aAutoShow);
        RichEditMarkupBar lMarkupBarBottom = (RichEditMarkupBar)getView().findViewById(R.id.markup_bar_keyboard);

        if (aAutoShow) {
            lMarkupBarBottom.setAutoShow(RichEditMarkupBar.AutoShowMode.AUTO_SHOW_ON_SELECTION);
        } else {
            lMarkupBarBottom.setAutoShow(RichEditMarkupBar.AutoShowMode.AUTO_SHOW_ON_FOCUS);
        }
    }

    /**
     * Both bars are attached to the content field when the activity reports the markup bar enabled
     * or unlocked; otherwise they are detached and hidden. While the markup is enabled but not
     * unlocked, each button click opens an ActionDialog whose action starts the unlock flow, and
     * the callback returns true; once unlocked it returns false.
     */
    private void setupMarkupBars() {
        RichEditMarkupBar lMarkupBarTop = (RichEditMarkupBar)getView().findViewById(R.id.markup_bar_main);
        RichEditMarkupBar lMarkupBarBottom = (RichEditMarkupBar)getView().findViewById(R.id.markup_bar_keyboard);

        if (((EditNoteActivity)getActivity()).isMarkupBarEnabled() || ((EditNoteActivity)getActivity()).isMarkupUnlocked()) {
            lMarkupBarTop.setEditText(contentView);
            lMarkupBarTop.setDarkIcons(true);
            lMarkupBarTop.setCallbacks(new RichEditMarkupBar.Callbacks() {
                @Override
                public boolean onButtonClick(View aView) {
                    if (!((EditNoteActivity)getActivity()).isMarkupUnlocked()) {
                        ActionDialog lActionDialog = new ActionDialog();
                        lActionDialog.show(getActivity(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((EditNoteActivity)getActivity()).startMarkupUnlock();
                            }
                        });
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public FragmentManager getFragmentManager() {
                    return getParentFragmentManager();
                }
            });

            lMarkupBarBottom.setEditText(contentView);
            // The bottom bar lays out its buttons vertically.
            lMarkupBarBottom.setFill_Orientation(LinearLayout.VERTICAL);
            lMarkupBarBottom.setCallbacks(new RichEditMarkupBar.Callbacks() {
                @Override
                public boolean onButtonClick(View aView) {
                    if (!((EditNoteActivity)getActivity()).isMarkupUnlocked()) {
                        ActionDialog lActionDialog = new ActionDialog();
                        lActionDialog.show(getActivity(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((EditNoteActivity)getActivity()).startMarkupUnlock();
                            }
                        });
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public FragmentManager getFragmentManager() {
                    return getParentFragmentManager();
                }
            });

            // This is the same preference the toggle menu item writes, so the saved choice is
            // applied again each time the bars are set up.
            boolean autoshow = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getBoolean("preference_auto_hide_markupbar", false);
            setMarkupBarAutoShow(autoshow);
        } else {
            // Detaching the content field keeps hidden bars from reacting to it.
            lMarkupBarTop.setEditText(null);
            lMarkupBarTop.setVisibility(View.GONE);
            lMarkupBarBottom.setEditText(null);
            lMarkupBarBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of showDateFields: fades out the date label and add icon, then scales and fades the
     * reminder layout in from its center. The date views are only set GONE when the animation
     * ends.
     */
    private void showReminderFields() {

        //hide date lable first
        AnimationSet set = new AnimationSet(true);

        set.setInterpolator(new DecelerateInterpolator());

        Animation lfadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        lfadeOutAnimation.setDuration(animationDuration);

        set.addAnimation(lfadeOutAnimation);
        set.setRepeatMode(0);

        dateLabel.startAnimation(set);
        getView().findViewById(R.id.reminder_add_image).startAnimation(set);

        // Made visible before the animation starts; a GONE view would not show the scale-in.
        reminderLayout.setVisibility(View.VISIBLE);

        //show reminder layout
        set = new AnimationSet(true);

        set.setInterpolator(new DecelerateInterpolator());
        // Fill-after keeps the layout at full size and opacity once the animation ends.
        set.setFillAfter(true);

        Animation lshowReminderAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Grows from zero to full size around the view's center.
        Animation lScaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF,
                0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        lshowReminderAnimation.setDuration(animationDuration);
        lScaleAnimation.setDuration(animationDuration);

        set.addAnimation(lshowReminderAnimation);
        set.addAnimation(lScaleAnimation);

        set.setRepeatMode(0);

        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation aAnimation) {

            }

            @Override
            public void onAnimationRepeat(Animation aAnimation) {

            }

            @Override
            public void onAnimationEnd(Animation aAnimation) {
                reminderLayout.setVisibility(View.VISIBLE);
                dateLabel.setVisibility(View.GONE);
                getView().findViewById(R.id.reminder_add_image).setVisibility(View.GONE);
            }
        });
        reminderLayout.startAnimation(set);


    }

    /**
     * Shows the planned date in the medium date format of the user's locale on both date views,
     * prefixed with the short weekday name when the screen is wider than 340 dp, and the time in
     * the device's time format.
     */
    private void updateDateTimeViews(){
        java.text.DateFormat lDateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        Date lDate = new Date(plannedDate);
        String l_dateText = lDateFormat.format(lDate);

        String lWeekdayText = getCalendar().getDisplayName(Calendar.DAY_OF_WEEK,Calendar.SHORT
                ,Locale.getDefault());

        // Narrow screens drop the weekday so the date text fits; at 340 dp or less only the
        // formatted date is shown.
        if (DisplayUtils.getScreenWidthDp(getActivity())>340) {
            dateView.setText(lWeekdayText + ", " + l_dateText);
            dateLabel.setText(lWeekdayText + ", " + l_dateText);
        } else {
            dateView.setText(l_dateText);
            dateLabel.setText(l_dateText);
        }


        java.text.DateFormat lTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        String l_TimeText = lTimeFormat.format(lDate);
        timeView.setText(l_TimeText);
    }

    /**
     * Inserts an empty note row before editing begins, so later saves can update it by Uri. It
     * takes planned_date and "folder" from the arguments when present, and otherwise the last
     * selected folder from preferences. It returns false, leaving noteUri null, when no folder is
     * known (-1) or when insert returns null.
     */
    private boolean insertNewNote() {
        android.content.ContentValues lContentValues = new android.content.ContentValues();

        // sync_needed is set to 0 only when a sync account is configured; otherwise the column is
        // left out.
        if (SyncStatus.isSyncAccountSet(getActivity())) {
            lContentValues.put("sync_needed", 0);
        }

        if (getArguments() != null) {

            if (getArguments().containsKey("planned_date")) {
                lContentValues.put("planned_date",
                        getArguments().getLong("planned_date"));
            }
        }

        long aFolder;

        // The "folder" argument is read as an int and widened to long.
        if (getArguments() != null && getArguments().containsKey("folder")) {
            aFolder = (long) getArguments().getInt("folder");
        } else {
            callbacks.setFolder(getLastSelectedFolder());
            aFolder = callbacks.getFolder();
        }

        // Folder -1 means none was ever chosen, and no row is inserted.
        if (aFolder > -1) {
            lContentValues.put("folder", aFolder);

            noteUri = getActivity().getContentResolver().insert(NoteUris.CONTENT_URI, lContentValues);
        } else {
            noteUri = null;
        }

        if (noteUri == null) {
            Log.e("EditNoteFragment", "Failed to insert new item into "
                    + NoteUris.CONTENT_URI);

            return false;
        }

        return true;
    }

    /**
     * Discards the note and finishes the EditNote Activity
     */
    public void discardNote() {

        // if note cursor is available, check auto save note
        if (noteCursor != null) {
            deleteEmptyAutoSave();

            //discard changes
            if (originalState == 0) {
                // originalState 0 only closes the cursor and keeps the row; 1 deletes the row
                // through deleteNote; any other value closes nothing here. In all cases the
                // auto-save copy has already been removed.
                noteCursor.close();
                noteCursor = null;
            } else if (originalState == 1) {
                deleteNote();
            }
        }
        // Marked finished before the host is told, so the onPause that follows writes no auto-save
        // copy.
        finished = true;
        callbacks.onNoteFinished();
    }

    /**
     * Binds the widgets and attaches all listeners, sets up the markup bars, creates the note row
     * in insert mode, then loads either the auto-save copy or the note. The listeners are attached
     * before loading, so loading fires them; loadNote and this method then set dirty explicitly.
     */
    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {

        super.onActivityCreated(aSavedInstanceState);

        Resources lSystemResources = Resources.getSystem();
        titleView = (EditText) getView().findViewById(R.id.title);
        // The hint is the system "untitled" string; fillValues stores it for empty titles and
        // loadNote checks for it.
        titleView.setHint(lSystemResources.getString(android.R.string.untitled));

        prioritySpinner = (Spinner) getView().findViewById(R.id.priority);
        contentView = (NoteEditText) getView().findViewById(R.id.editContent);
        progressCheckBox = (CheckBox)  getView().findViewById(R.id.progress);
        dateLabel = (TextView)  getView().findViewById(R.id.date);
        dateView = (TextView)  getView().findViewById(R.id.date_weekday_year);
        timeView = (TextView)  getView().findViewById(R.id.time);
        reminderLayout = getView().findViewById(R.id.reminder_layout);

        getView().findViewById(R.id.toggle_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });
        
        // The adapter was built in onCreate, so the spinner has its items before loadNote selects
        // a position.
        prioritySpinner.setAdapter(priorityAdapter);
        getView().findViewById(R.id.reminder_add_image).setOnClickListener(reminderAddListener);
        getView().findViewById(R.id.delete_reminder_image).setOnClickListener(reminderRemoveListener);


        contentView.setDefaultFontColor(getResources().getColor(R.color.text_light_primary));
        contentView.setDefaultFontBackgroundColor(getResources().getColor(R.color.text_light_hint));

        contentView.addTextChangedListener(contentWatcher);
        contentView.addStyleChangeListener(contentSpanListener);

        titleView.addTextChangedListener(titleWatcher);

        dateLabel.setOnClickListener(dateClickListener);
        dateView.setOnClickListener(dateClickListener);
        timeView.setOnClickListener(timeClickListener);

        prioritySpinner.setOnItemSelectedListener(prioritySelectedListener);
        progressCheckBox.setOnClickListener(progressClickListener);

        // Needs contentView, so it runs after the widgets are looked up.
        setupMarkupBars();


        // Initialize note
        if (noteCursor == null) {
            // Insert mode creates the row first, so noteUri is set for the auto-save lookup below.
            if (editMode == 1) {
                if (!insertNewNote()) {
                    // quit if insert wasn't successful
                    discardNote();
                    // Stops here because no row exists to load.
                    return;
                }
            }
        }


        // noteUri is null only when edit mode was not entered and no row was inserted.
        if (noteUri != null) {

            //look for an auto save note of this note
            Long aNoteId = Long.parseLong(noteUri.getLastPathSegment());
            // Finds an auto-save copy made from this note, leaving out rows marked as permanently
            // deleted by sync.
            Cursor autoSaveCursor = databaseHelper.getManagedQuery("AutoSave",
                    NoteUris.CONTENT_URI, NOTE_PROJECTION,
                    "notes.auto_save_note = ? AND ((notes.sync_deleted_permanently is null) OR (notes.sync_deleted_permanently = 0))",
                    new String[] { String.valueOf(aNoteId) },
                    "notes.planned_date DESC");

            // If a copy exists, it is loaded instead of the note, and autoSaveUri is set so that
            // the next save or discard deletes it.
            if (autoSaveCursor.getCount() > 0) {
                autoSaveCursor.moveToFirst();
                boolean aShowAutoSaveNotification = true;
                long aAutoSaveId = autoSaveCursor.getLong(0);
                autoSaveUri = Uri.withAppendedPath(NoteUris.CONTENT_URI, String.valueOf(aAutoSaveId));


                //read auto save note - there is one
                loadNote(autoSaveCursor);
                TextView lAutoSaveNotification = (TextView)getView().findViewById(R.id.auto_save_notification);

                //show when the auto save note was saved
                lAutoSaveNotification.setText(
                        String.format(
                                getString(R.string.auto_save_notificatiion),
                                DateFormat.getDateFormat(getActivity())
                                        .format(new Date(autoSaveCursor.getLong(8))

                                        )
                        )
                );

                // Hides the notice only for the copy this session already knows about. Example:
                // sessionAutoSaveId 42 and a found copy 42 → hidden; a found copy 57 → shown;
                // sessionAutoSaveId -1 → shown.
                if (sessionAutoSaveId!=-1) {
                    if (sessionAutoSaveId==aAutoSaveId) {
                        aShowAutoSaveNotification = false;
                    } else {
                        aShowAutoSaveNotification = true;
                    }
                }
                if (aShowAutoSaveNotification) {
                    lAutoSaveNotification.setVisibility(View.VISIBLE);
                } else {
                    lAutoSaveNotification.setVisibility(View.GONE);
                }
                // Called after loadNote so that it overrides loadNote's reset: the loaded copy
                // differs from the stored note and still needs saving.
                markDirty(true);
            } else {
                getView().findViewById(R.id.auto_save_notification).setVisibility(View.GONE);
                //No auto save note, read note
                loadNote(this.databaseHelper.getManagedQuery("Main", noteUri,
                        NOTE_PROJECTION, null, null, null));
            }


        }
    }

    /**
     * PictureHelper returns an empty path when the result is not an image it handles; that result
     * goes to the superclass, otherwise the image is inserted as a span at the caret of the
     * content field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PictureHelper lPictureHelper = new PictureHelper();

        String aImagePath = lPictureHelper.handleImageResult(getActivity(), photoUri,
                requestCode, resultCode, data);

        if (aImagePath.equals("")) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            lPictureHelper.insertImageSpan(getActivity(), contentView, aImagePath);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, so the rest of the fragment can call the callbacks without a
        // type check.
        if (activity instanceof EditNoteCallbacks) {
            callbacks = (EditNoteCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement EditNoteFragment callbacks.");
        }
    }

    /**
     * Returns the same field names that loadNote accepts in the "focus_edit" argument, so focus
     * can be handed to a new instance.
     */
    public String getFocusedFieldName() {
        if (contentView.isFocused()) {
            return "EditTextContent";
        } else if (titleView.isFocused()) {
            return "EditTitle";
        } else {
            return "";
        }
    }

    /**
     * Caret start of the focused field, or 0 when neither field has focus; loadNote clamps it to
     * the field length.
     */
    public int getSelectionPosition() {
        if (contentView.isFocused()) {
            return contentView.getSelectionStart();
        } else if (titleView.isFocused()) {
            return titleView.getSelectionStart();
        } else {
            return 0;
        }
    }

    public boolean isDirty(){
        return dirty;
    }

    /**
     * Prepares what onActivityCreated needs: the shared calendar, the priority adapter, the
     * animation duration, the original state, the session auto-save id, the edit or insert mode
     * and the cursor cache.
     */
    @Override
    public void onCreate(Bundle aSavedInstanceState) {

        super.onCreate(aSavedInstanceState);

        setHasOptionsMenu(true);

        // Must exist before getCalendar is called; its time is reset from plannedDate on every
        // use.
        calendar = new GregorianCalendar();
        priorityAdapter = new PriorityAdapter(
                getActivity(), R.layout.item_spinner_priority,
                ItemArrayAdapter.getPriorityItems(getActivity()));

        animationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);


        if (getArguments().containsKey("origState"))
            originalState = getArguments().getInt("origState");

            // init from arguments
        if (getArguments() != null) {
            // A missing value gives -1, which shows the auto-save notice for any copy that is
            // found.
            if (getArguments().containsKey("session_auto_save")) {
                sessionAutoSaveId = getArguments().getLong("session_auto_save");
            } else {
                sessionAutoSaveId = -1;
            }
            // A "Uri" argument means an existing note; without it, onActivityCreated inserts a new
            // row.
            if (getArguments().containsKey("Uri")) {
                // edit
                editMode = 0;
                String aCalendarId = getArguments().getString("Uri");
                noteUri = Uri.parse(aCalendarId);
            } else {
                // insert
                editMode = 1;
            }
        } else {
            // Without arguments the fragment ends at once through discardNote.
            discardNote();
        }

        // cursor management
        databaseHelper = new CursorCache(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_activity, menu);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer,
                             Bundle aSavedInstanceState) {
        View lResult = aInflater.inflate(R.layout.fragment_edit_note, aContainer, false);
        return lResult;
    }

    @Override
    public void onDestroyView() {
        // Clears the cached cursors together with the view; the check covers the case where
        // onCreate did not reach creating the cache.
        if (databaseHelper!=null)
            databaseHelper.clear();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, methods that use callbacks without a null check must not run.
        callbacks = null;
    }

    /**
     * The value onCreate reads back from the "session_auto_save" argument.
     */
    public long getSessionAutoSaveId() {
        return sessionAutoSaveId;
    }

    public Uri getNoteUri() {
        return noteUri;
    }

    public Boolean isFinished() {
        return finished;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        if (aItem == null) {
            Log.e("EditNoteFragment", "aItem is null");
        }

        // Save writes the note and closes the cursor; the toggle flips the auto-show preference
        // and applies it to the bars at once.
        switch (aItem.getItemId()) {
            case R.id.item_save:
                saveAndClose();
                return true;
            case R.id.item_toggle_markupbar:
                // The checked state is flipped here, then stored, then used, so the preference
                // always matches the item.
                aItem.setChecked(!aItem.isChecked());
                SharedPreferences.Editor lEditor = PreferenceManager
                        .getDefaultSharedPreferences(EditNoteFragment.this.getActivity()).edit();
                lEditor.putBoolean("preference_auto_hide_markupbar", aItem.isChecked());
                // apply writes in the background; onPrepareOptionsMenu reads the value back from
                // the in-memory preferences.
                lEditor.apply();
                setMarkupBarAutoShow(aItem.isChecked());
                return true;
        }

        return super.onOptionsItemSelected(aItem);

    }

    @Override
    public void onPause() {
        // Unsaved edits of a note still open go to an auto-save row rather than the note itself.
        if (!isFinished() && isDirty()) {
            // auto save the unsaved edits
            saveNewNote();
        }
        super.onPause();
    }

    /**
     * Saves and then closes the cursor. With the cursor null, a later onPause cannot write an
     * auto-save copy, since saveNewNote only inserts while a note is loaded.
     */
    public void saveAndClose() {
        //save the note - this also deletes any auto saved note
        saveNote();
        //close the cursor
        if (noteCursor != null) {
            noteCursor.close();
            noteCursor = null;
        }
    }

    /**
     * Invalidating the menu makes the activity call onPrepareOptionsMenu again, which shows or
     * hides the save item to match.
     */
    public void markDirty(boolean aDirty) {
        dirty = aDirty;
        if (getActivity()!=null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        SharedPreferences lSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(EditNoteFragment.this.getActivity());

        MenuItem lToggleItem = menu.findItem(R.id.item_toggle_markupbar);
        boolean aMarkupBarAutoHide = lSharedPreferences.getBoolean("preference_auto_hide_markupbar",
                false);

        lToggleItem.setChecked(aMarkupBarAutoHide);
        // The toggle item is only offered when the markup bars are set up, under the same
        // condition as setupMarkupBars.
        lToggleItem.setVisible(((EditNoteActivity)getActivity()).isMarkupBarEnabled() || ((EditNoteActivity)getActivity()).isMarkupUnlocked());

        MenuItem lSaveItem = menu.findItem(R.id.item_save);
        // The save item is enabled and visible exactly when the note is dirty.
        lSaveItem.setEnabled(dirty);
        lSaveItem.setVisible(dirty);
    }

    /**
     * In-memory copy of one reminder row. load reads columns by their REMINDER_PROJECTION index
     * and uses -1 for NULL vibrate and snooze, and null for NULL sound.
     */
    private class ReminderData {
        public void load(Cursor aCursor) {
            setReminderOffset(aCursor.getInt(4));
            setOffsetType(aCursor.getInt(5));
            setOffsetUnit(aCursor.getInt(6));

            guid = aCursor.getString(1);
            modifiedDate = aCursor.getLong(7);
            createdDate = aCursor.getLong(8);

            if (aCursor.isNull(3)) {
                vibrate = -1;
            } else {
                vibrate = aCursor.getInt(3);
            }

            if (aCursor.isNull(2)) {
                sound = null;
            } else {
                sound = aCursor.getString(2);
            }

            if (aCursor.isNull(9)) {
                snooze = -1;
            } else {
                snooze = aCursor.getInt(9);
            }

            // Only 1 counts as shown.
            shown = aCursor.getInt(10) == 1;

        }

        /**
         * Writes the reminder columns using the given planned date as reminder_date; guid, the
         * dates, snooze and shown read by load are not written here.
         */
        public void toContentValues(android.content.ContentValues aValues, Long aReminderDate) {
            aValues.put("reminder_date", aReminderDate);
            aValues.put("reminder_offset", reminderOffset);
            aValues.put("reminder_offset_type", offsetType);
            aValues.put("reminder_offset_unit", offsetUnit);

            if (vibrate == -1) {
                aValues.putNull("notification_vibrate");
            } else {
                aValues.put("notification_vibrate", vibrate);
            }

            aValues.put("notification_vibrate", vibrate);

            // A null or empty sound is stored as NULL.
            if (sound==null || sound.equals("")) {
                aValues.putNull("notification_sound");
            } else {
                aValues.put("notification_sound", sound);
            }

        }

        private int reminderOffset;
        private int offsetType;
        private int offsetUnit;
        private String guid;
        private Long modifiedDate;
        private Long createdDate;
        private int vibrate;
        private String sound;
        private int snooze;
        private boolean shown;

        public void setReminderOffset(int reminderOffset) {
            this.reminderOffset = reminderOffset;
        }

        public void setOffsetType(int offsetType) {
            this.offsetType = offsetType;
        }

        public void setOffsetUnit(int offsetUnit) {
            this.offsetUnit = offsetUnit;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies setupMarkupBars again, so the current enabled and unlocked state of the activity
     * takes effect.
     */
    public void refreshMarkupBars(){
        setupMarkupBars();
    }

    /**
     * Takes its inflater from the current activity, so it only works while the fragment is
     * attached.
     */
    private class PriorityAdapter extends ItemArrayAdapter {
        public PriorityAdapter(Context aContext, int aTextViewResourceId, List aObjects) {
            super(aContext, aTextViewResourceId, aObjects);
        }

        @Override
        protected LayoutInflater getInflater() {
            return getActivity().getLayoutInflater();
        }
    }

    /**
     * On a large screen it sets a themed drawable for the color name, otherwise a resolved color
     * (or default). It then stores the name for fillValues, marks the note dirty and tells the
     * host if one is attached.
     */
    public void setFolderColor(String aColorName) {
        if (isLargeScreen()) {
            getView().findViewById(R.id.color_layout).setBackgroundResource(ColorThemes.getThemeDrawableId(aColorName));
        } else {
            getView().findViewById(R.id.color_layout).setBackgroundColor(ColorResolver.getNamedColorOrDefault(getActivity(), aColorName));
        }
        folderColor = aColorName;
        markDirty(true);

        if (callbacks != null) {
            callbacks.onColorChanged(aColorName);
        }
    }

    /**
     * Shows or hides the markup toolbar, and switches the toggle icon between expand-less when
     * shown and expand-more when hidden.
     */
    public void toggleToolbar() {
        View  toolbar = (LinearLayout)getView().findViewById(R.id.markup_toolbar);
        ImageView toggle = (ImageView)getView().findViewById(R.id.toggle_toolbar);

        if (toolbar.getVisibility()==View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
            toggle.setImageResource(R.drawable.ic_expand_moreblack_36dp);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            toggle.setImageResource(R.drawable.ic_expand_lessblack_36dp);
        }
    }
}
