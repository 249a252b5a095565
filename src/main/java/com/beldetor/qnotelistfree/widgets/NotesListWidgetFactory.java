/*
 * Supplies the rows of a scrollable notes-list widget. onDataSetChanged loads the widget's
 * settings under the list type that a subclass returns from getListType, then fills the shared
 * notes list through NoteHelper, newest edit first; getCount and getViewAt then read that list.
 * Each row shows a note's title and preview, a date card taken from its reminder, planned or
 * edited date, text colours, a done mark or reminder icon, and a priority icon, and tapping it
 * opens the note for viewing. When the list is empty or the position is past its end, the row
 * shows a prompt that opens the configuration screen instead.
 */
package com.beldetor.qnotelistfree.widgets;

import app.notes2.NoteHelper;

import contract.NoteUris;

import widget.WidgetPreferences;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.beldetor.qnotelistfree.ConfigureNoteWidgetActivity;
import com.beldetor.qnotelistfree.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

abstract class NotesListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	private final String logTag = "NotesListW...Factory";

	private final Context context;
	private final int appWidgetId;
	/**
	 * A single calendar reused by each getViewAt call. It is reset from the chosen date before any
	 * field is read.
	 */
	private final Calendar calendar = new GregorianCalendar();
	/**
	 * Filled by onDataSetChanged and cleared by onDestroy; holds NoteHelper.Note objects that
	 * getViewAt casts back.
	 */
	private List notes = null;
	private ContentValues settings = null;
	private AppWidgetManager appWidgetManager = null;

	/**
	 * Maps a Calendar month constant to a localized string resource. A value outside January to
	 * December gives an empty string.
	 */
	private String getMonthName(int month) {
		switch (month) {
		case Calendar.JANUARY:
			return context.getString(R.string.january);
		case Calendar.FEBRUARY:
			return context.getString(R.string.february);
		case Calendar.MARCH:
			return context.getString(R.string.march);
		case Calendar.APRIL:
			return context.getString(R.string.april);
		case Calendar.MAY:
			return context.getString(R.string.may);
		case Calendar.JUNE:
			return context.getString(R.string.june);
		case Calendar.JULY:
			return context.getString(R.string.july);
		case Calendar.AUGUST:
			return context.getString(R.string.august);
		case Calendar.SEPTEMBER:
			return context.getString(R.string.september);
		case Calendar.OCTOBER:
			return context.getString(R.string.october);
		case Calendar.NOVEMBER:
			return context.getString(R.string.november);
		case Calendar.DECEMBER:
			return context.getString(R.string.december);
		}
		return "";
	}
	
	/**
	 * The widget id is the request code, so each widget keeps a separate PendingIntent whose
	 * extras FLAG_UPDATE_CURRENT refreshes.
	 */
	protected PendingIntent createConfigPendingIntent(final Context context, final int mAppWidgetId) {
        Intent configIntent = new Intent(context, ConfigureNoteWidgetActivity.class);
        configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        configIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        configIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        configIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        configIntent.putExtra("updating", true);
        return PendingIntent.getActivity(context, mAppWidgetId, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

	/*
	 * Create intent to view the selected note.
	 */
	protected Intent createViewIntent(final Context context,
			final int widgetId, final long noteId) {
		// Append the note's id to the Notes URI to get the URI for that
		// particular note
		Uri noteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);

		// A view action rather than an edit action: tapping a list row opens the note for reading.
		Intent editNoteIntent = new Intent(Intent.ACTION_VIEW, noteUri);
		editNoteIntent.setData(noteUri);
		editNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Together with NEW_TASK, this lets the viewer start in a new task even if one for it
		// already exists.
		editNoteIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		editNoteIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		editNoteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				widgetId);

		return editNoteIntent;
	}
	
	/**
	 * Returns the key under which onDataSetChanged loads this widget's settings, so widgets with
	 * different list types keep separate settings.
	 */
	protected abstract String getListType();

	/**
	 * A missing widget id extra becomes INVALID_APPWIDGET_ID.
	 */
	public NotesListWidgetFactory(Context ctxt, Intent intent) {
		this.context = ctxt;
		this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public int getCount() {
		// Reports 0 until onDataSetChanged has loaded the list, and again after onDestroy clears
		// it.
		if (notes != null)
			return notes.size();
		else
			return 0;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the item id.
		return (position);
	}

	@Override
	public RemoteViews getLoadingView() {
		// Null makes the host show its default loading view.
		return (null);
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// Run the provider queries under this app's own identity.
		long token = Binder.clearCallingIdentity();

		RemoteViews row = new RemoteViews(context.getPackageName(),
				R.layout.notes_list_widget_row);
		
		String noteText;

		// Guards against an empty list and a position past the end of the list; both fall through
		// to the prompt row.
		if ((notes.size() != 0) && (position < notes.size())) {
			NoteHelper.Note note = (NoteHelper.Note) notes.get(position);

			noteText = note.getPreview();
			
			// The fill-in intent carries this note's id and is merged into the list's
			// pending-intent template when tapped.
			row.setOnClickFillInIntent(
					R.id.widget_notes_list_row,
					createViewIntent(context,
							appWidgetId, ((NoteHelper.Note) notes
									.get(position)).getId()));

			row.setTextViewText(R.id.note_list_title,
					((NoteHelper.Note) notes.get(position)).getTitle());

			// prepare reminder/planned date
			boolean hasReminder = false;
			// A note counts as having a reminder whenever its reminder date is set, whatever its
			// value.
			if (note.getReminderDate() != null) hasReminder = true;
			long addTimeToDate;
			// A reminder takes priority over the planned date as the date shown on the card.
			// Without either date, the last edited date is shown.
			if (hasReminder)
				addTimeToDate = note.getReminderDate();
			else if (note.getPlannedDate() != null)
				addTimeToDate = note.getPlannedDate();
			else
				addTimeToDate = note.getEditedDate();

			// The calendar now holds the chosen date, and the day, weekday and month on the card
			// below come from it.
			calendar.setTimeInMillis(addTimeToDate);
			
			// show reminder time
			if (hasReminder) {
				// Uses the device's time format, so only the time of the reminder shows, while the
				// card shows the date.
				java.text.DateFormat widgetDateFormat = DateFormat.getTimeFormat(context);
				row.setTextViewText(R.id.note_list_reminder, widgetDateFormat.format(addTimeToDate));
				row.setViewVisibility(R.id.note_list_reminder, View.VISIBLE);
			} else {
				row.setViewVisibility(R.id.note_list_reminder, View.GONE);
			}
			
			// Set day of month
			row.setTextViewText(R.id.note_list_card_day, String.format("%td", calendar));
			
			// Set day of week and month name
			row.setTextViewText(R.id.note_list_card_dayofweek,
					calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
							Locale.getDefault()) + "\n" + getMonthName(calendar.get(Calendar.MONTH)));

			// Set last edited date (without time)
			row.setTextViewText(
					R.id.note_list_firstline,
					DateFormat.getDateFormat(context).format(new Date(note.getEditedDate())));

			// Set color
			int noteColor = note.getColor();
			// A colour of 0 means no note colour, so the resource colours are used. A set colour
			// applies to the title, text and date card.
			if (noteColor != 0) {
				row.setTextColor(R.id.note_list_title, noteColor);
				row.setTextColor(R.id.note_list_text, noteColor);

				row.setTextColor(R.id.note_list_card_day, noteColor);
				row.setTextColor(R.id.note_list_card_dayofweek, noteColor);
			} else {
				// Without a note colour, the title and day number get the primary colour, and the
				// text and weekday line get the secondary colour.
				int primaryTextColor = context.getResources().getColor(R.color.note_list_primary_text);  
				row.setTextColor(
						R.id.note_list_title,
						primaryTextColor);
				row.setTextColor(R.id.note_list_card_day, primaryTextColor);

					
				int secondaryTextColor = context.getResources().getColor(R.color.note_list_secondary_text);
				row.setTextColor(R.id.note_list_text,
						secondaryTextColor);

				row.setTextColor(R.id.note_list_card_dayofweek,
						secondaryTextColor);
			}

			// set progress indicator
			if (note.getProgress() == 1) {
				// A progress value of exactly 1 counts as done: the done mark replaces any
				// reminder icon.
				row.setViewVisibility(R.id.note_task_progress, View.GONE);
				row.setViewVisibility(R.id.note_list_task_done, View.VISIBLE);
			} else {
				row.setViewVisibility(R.id.note_list_task_done, View.GONE);
				
				// Set alarm symbol
				if (hasReminder) {
					// Compares the reminder time with the current time. A reminder already past
					// shows the missed icon, and any other shows the normal icon.
					if (System.currentTimeMillis() > addTimeToDate) {
						// show missed reminder symbol
						row.setViewVisibility(R.id.note_task_progress,
								View.VISIBLE);
						row.setImageViewResource(R.id.note_task_progress,
								R.drawable.ic_reminder_missed);
					} else {
						// show normal reminder symbol
						row.setViewVisibility(R.id.note_task_progress,
								View.VISIBLE);
						row.setImageViewResource(R.id.note_task_progress,
								R.drawable.ic_reminder);
					}
				} else {
					// hide symbol if there's no reminder set
					row.setViewVisibility(R.id.note_task_progress, View.GONE);
				}
			}

			// Set priority symbol
			switch (note.getPriority()) {
			// Priorities 0, 1 and 2 hide the icon with INVISIBLE, which keeps its space so that
			// rows line up.
			case 0:
				row.setViewVisibility(R.id.note_list_priority, View.INVISIBLE);
				break;
			case 1:
				row.setViewVisibility(R.id.note_list_priority, View.INVISIBLE);
				break;
			case 2:
				row.setViewVisibility(R.id.note_list_priority, View.INVISIBLE);
				break;
			// Priority 4 uses the high icon, 6 the low icon and 8 the medium icon. Any other value
			// leaves the view as the layout defines it.
			case 4:
				row.setViewVisibility(R.id.note_list_priority, View.VISIBLE);
				row.setImageViewResource(R.id.note_list_priority,
						R.drawable.priority_high);
				break;
			case 6:
				row.setViewVisibility(R.id.note_list_priority, View.VISIBLE);
				row.setImageViewResource(R.id.note_list_priority,
						R.drawable.priority_low);
				break;
			case 8:
				row.setViewVisibility(R.id.note_list_priority, View.VISIBLE);
				row.setImageViewResource(R.id.note_list_priority,
						R.drawable.priority_medium);
				break;
			}
		}
		else {
			// Reached for an empty list or an out-of-range position. Tapping the row then reopens
			// the configuration screen.
			noteText = context.getString(R.string.widget_no_note_selected);
			row.setOnClickPendingIntent(R.id.widget_notes_list_row, createConfigPendingIntent(context, appWidgetId));
		}
		
		// Sets the text for both branches: the note preview or the prompt.
		row.setTextViewText(R.id.note_list_text, noteText);

		// Restores the identity cleared at the start of this call.
		Binder.restoreCallingIdentity(token);

		return (row);
	}

	@Override
	public int getViewTypeCount() {
		// All rows share one layout.
		return (1);
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which the host treats as stable between refreshes.
		return (true);
	}

	@Override
	public void onCreate() {
		// Stores the manager; the list path itself does not read it.
		appWidgetManager = AppWidgetManager.getInstance(context);
	}

	@Override
	public void onDataSetChanged() {
		// Run the provider queries under this app's own identity.
		long token = Binder.clearCallingIdentity();
		// Loads settings for this widget id under the list type from the subclass, so each list
		// type reads its own saved folder and filter.
		settings = WidgetPreferences.load(context, appWidgetId, context.getString(R.string.default_prefs_widgets), getListType());
		// The saved folder id selects which notes NoteHelper loads.
		long dataID = settings.getAsLong("NOTE_LIST_WIDGET_KEY_FOLDER_ID");
		Boolean hideCompletedItems = settings.getAsBoolean("WIDGET_KEY_HIDE_COMPLETED_ITEMS");
		String orderBy;
		
		// The order is fixed to the newest edited note first for every list type.
		orderBy = "notes.note_edited_dated DESC";
				
		NoteHelper noteHelper = new NoteHelper();
		// Replaces the whole list, so getCount and getViewAt see the new notes only after this
		// returns.
		notes = noteHelper.loadNotes(context, dataID,
				orderBy, null, 0L, 0L,
				hideCompletedItems);
		// Restores the caller identity that was cleared before the settings and notes were loaded.
		Binder.restoreCallingIdentity(token);
	}

	@Override
	public void onDestroy() {
		// Drops the list so getCount reports 0 afterward.
		notes = null;
	}

}
