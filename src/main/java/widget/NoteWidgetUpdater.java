/*
 * Renders the full single-note widget. It reads the note id from the options, queries that note
 * and chooses one of three states. A missing note shows a deleted message and tapping opens
 * configuration. An expired trial shows a message and tapping opens the upgrade screen. Otherwise
 * the background and priority icon come from the cursor: tapping the body opens the note for
 * editing, while list item clicks use the new-note intent as template. The cursor is closed in
 * finally, and the views are pushed at the end.
 */
package widget;

import app.notes2.ColorThemes;
import contract.NoteUris;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.widgets.Note_Widget_Service;

public class NoteWidgetUpdater extends NoteWidgetBase {

	public NoteWidgetUpdater(Context context) {
		super(context);
	}

	@Override
	public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ContentValues options) {
		// Logs each render at info level under a fixed tag.
		Log.i("Note_Widget_Update_v11", "updateAppWidget");
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.note_widget_layout);
		
		// check for missing note id
		if (!options.containsKey("NOTE_WIDGET_NOTE_ID")) {
			// Returns without calling updateAppWidget, so the widget keeps whatever it showed
			// last.
			return;
		}				
		// check if note id from options is valid
		long noteId = options.getAsLong("NOTE_WIDGET_NOTE_ID");
		// -1 marks a widget with no chosen note, with the same result as a missing key; the key's
		// value must convert to a long, since the boxed result is unboxed.
		if (noteId == -1) {
			return;
		}

		Uri singleNoteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);
		// With the seven-column projection, index 3 is priority and index 6 is background_color in
		// the reads below.
		Cursor cursorNote = context.getContentResolver().query(singleNoteUri, projection, null, null, "notes.planned_date DESC");
		// The empty string is a marker. As textContent it selects the list view; as noteBackground
		// it is the value passed on when no background applies.
		final String emptyStringNoLayout = "";
		try {			
			// check if note exists -> cursor has valid row
			String textContent;
			String noteBackground;
			// A result without rows means the note no longer exists, and the widget body then
			// opens the configuration activity.
			if(cursorNote.getCount() == 0)	{
				textContent = context.getString(R.string.li_note_deleted);
				remoteViews.setViewVisibility(R.id.imgPriority, View.GONE);
				remoteViews.setOnClickPendingIntent(R.id.notewidget, configurePendingIntent(context, appWidgetId));
				noteBackground = emptyStringNoLayout;
			} else {
    			// The trial message appears only when isRestricted is false and the trial gap is
    			// over two days; appWidgetId fills the noteId parameter.
    			if (!isRestricted(context) && isTrialExpired(context)) {
    				textContent = context.getString(R.string.widget_trial_expired);
    				remoteViews.setViewVisibility(R.id.imgPriority, View.GONE);
    				remoteViews.setOnClickPendingIntent(R.id.notewidget, proUpgradePendingIntent(context, appWidgetId));
    				noteBackground = emptyStringNoLayout;
    			} else {			
    				// get details
    				textContent = emptyStringNoLayout;
    				cursorNote.moveToFirst();	
    				// get background
    				if (!cursorNote.isNull(6)) {
    					// Column 6 is background_color; a null value keeps the empty marker.
    					noteBackground = cursorNote.getString(6);
    				} else {
    					noteBackground = emptyStringNoLayout;
    				}
    				// priority image
    				int priority = cursorNote.getInt(3);
    				// Values 0, 1 and 2 hide the icon; 4, 6 and 8 show the high, low and medium
    				// icons. Other values leave the layout default of the fresh views.
    				switch(priority) {
    				case 0:
    				case 1:
    				case 2:
    					remoteViews.setViewVisibility(R.id.imgPriority, View.GONE);	
    					break;
    				case 4:
    					remoteViews.setViewVisibility(R.id.imgPriority, View.VISIBLE);
    					remoteViews.setImageViewResource(R.id.imgPriority, R.drawable.priority_high);
    					break;
    				case 6:
    					remoteViews.setViewVisibility(R.id.imgPriority, View.VISIBLE);
    					remoteViews.setImageViewResource(R.id.imgPriority, R.drawable.priority_low);
    					break;
    				case 8:
    					remoteViews.setViewVisibility(R.id.imgPriority, View.VISIBLE);
    					remoteViews.setImageViewResource(R.id.imgPriority, R.drawable.priority_medium);
    					break;
    				}
    									
    				// open edit view when note is clicked
    				remoteViews.setOnClickPendingIntent(R.id.notewidget, editNotePendingIntent(context, noteId));
    				// new note intent as template for clicks on list items
    				remoteViews.setPendingIntentTemplate(R.id.lvNoteContentWidget, newNotePendingIntent(context, appWidgetId));
    			}
			}
			
			// Applied in every state, so the deleted and expired states get the drawable chosen
			// for the empty marker.
			remoteViews.setInt(R.id.notewidget, "setBackgroundResource", ColorThemes.getThemeDrawableId(noteBackground));
			
			// A non-empty message replaces the list with a single text view.
			if(!textContent.equals("")) {
				remoteViews.setViewVisibility(R.id.lvNoteContentWidget, View.GONE);
				remoteViews.setTextViewText(R.id.tvNoteWidgetInfo, textContent);
				remoteViews.setViewVisibility(R.id.tvNoteWidgetInfo, View.VISIBLE);
			}
			else {
				// fill listview with data
				remoteViews.setViewVisibility(R.id.lvNoteContentWidget, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.tvNoteWidgetInfo, View.GONE);				

				// populate parts of widget layout with data
				Intent i = new Intent(context, Note_Widget_Service.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Writing the intent into its own data URI makes it distinct per widget id, since
				// Intent equality ignores extras.
				i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));	
				remoteViews.setRemoteAdapter(appWidgetId, R.id.lvNoteContentWidget, i);
												
				// The adapter must be attached before notifyAppWidgetViewDataChanged asks the list
				// to reload.
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
				// reload listview
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvNoteContentWidget);				
			}			
		} 		
		finally {
			// Closed in finally, so an exception while building views does not leave the cursor
			// open.
			cursorNote.close();
		}
		
		// Runs in every state, including the message states that pushed nothing inside the try
		// block.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}
	
}
