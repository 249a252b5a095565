/*
 * Renders the compact single-note widget. It reads the note id from the options, queries that note
 * through the content resolver and fills the layout in one of three states. A missing note shows a
 * deleted message and tapping opens configuration. An expired trial shows a message and tapping
 * opens the upgrade screen. Otherwise the note's background and priority icon are set, and a
 * remote adapter service fills the list. The cursor is closed in finally, and the finished views
 * are pushed to the AppWidgetManager at the end.
 */
package widget;

import app.notes2.ColorThemes;
import contract.NoteUris;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.widgets.Compact_Note_Widget_Service;

public class CompactNoteWidgetUpdater extends CompactNoteWidgetBase {

	public CompactNoteWidgetUpdater(Context context) {
		super(context);
	}

	@Override
	public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ContentValues options) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.compact_note_widget_layout);
		
		// check for missing note id
		if (!options.containsKey("COMPACT_NOTE_WIDGET_NOTE_ID")) {
			// Returns without calling updateAppWidget, so the widget keeps whatever it showed
			// last.
			return;
		}				
		// check if note id from options is valid
		long noteId = options.getAsLong("COMPACT_NOTE_WIDGET_NOTE_ID");
		// -1 marks a widget with no chosen note and ends the update just like a missing key; the
		// key's value must convert to a long, since the boxed result is unboxed.
		if (noteId == -1) {
			return;
		}

		Uri singleNoteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI,  noteId);
		// Only the projection columns are fetched, so index 2 is priority and index 4 is
		// background_color in the reads below.
		Cursor cursor = context.getContentResolver().query(singleNoteUri, projection, null, null, "notes.planned_date DESC");
		// The empty string is a marker. As textContent it selects the list view; as noteBackground
		// it is the value passed on when no background applies.
		final String emptyStringNoLayout = "";
		try {			
			// check if note exists -> cursor has valid row
			String textContent;
			String noteBackground;
			// A null cursor or one without rows is treated as a deleted note, and the widget body
			// then opens the configuration activity.
			if(cursor == null || cursor.getCount() == 0)	{
				textContent = context.getString(R.string.li_note_deleted);	
				remoteViews.setViewVisibility(R.id.imgPriority, View.GONE);
				remoteViews.setOnClickPendingIntent(R.id.notewidget, configurePendingIntent(context, appWidgetId));
				noteBackground = emptyStringNoLayout;
			} else {
				// The trial message appears only when isRestricted is false and the stored trial
				// gap is over two days; appWidgetId fills the noteId parameter.
				if (!isRestricted(context) && isTrialExpired(context)) {
					textContent = context.getString(R.string.widget_trial_expired);
					remoteViews.setViewVisibility(R.id.imgPriority, View.GONE);
					remoteViews.setOnClickPendingIntent(R.id.notewidget, proUpgradePendingIntent(context, appWidgetId));
					noteBackground = emptyStringNoLayout;
				} else {
					textContent = emptyStringNoLayout;
					// get details
					cursor.moveToFirst();				
					// Column 4 is background_color; a null value falls back to the empty marker.
					if (!cursor.isNull(4)) {
						noteBackground = cursor.getString(4);
					} else {
						noteBackground = emptyStringNoLayout;
					}
					// priority image
					int priority = cursor.getInt(2);
					// Values 0, 1 and 2 hide the icon; 4, 6 and 8 show the high, low and medium
					// icons. Any other value leaves the layout default, since these RemoteViews
					// were created fresh.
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
					PendingIntent pIntentEditNote = editNotePendingIntent(context, appWidgetId, noteId);
					// The same edit intent serves the widget body and, on the next line, the
					// template for list item clicks.
					remoteViews.setOnClickPendingIntent(R.id.notewidget, pIntentEditNote);
					// same intent as template for clicks on list items
					remoteViews.setPendingIntentTemplate(R.id.lvNoteContentWidget, pIntentEditNote);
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
				Intent serviceIntent = new Intent(context, Compact_Note_Widget_Service.class);
				serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Intent equality ignores extras, so the intent is written into its own data URI.
				// This makes each widget's adapter intent distinct, so the service does not share
				// one factory across widgets.
				serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));	
				remoteViews.setRemoteAdapter(appWidgetId, R.id.lvNoteContentWidget, serviceIntent);
												
				// The adapter must be attached before notifyAppWidgetViewDataChanged asks the list
				// to reload.
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
				// reload listview
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvNoteContentWidget);				
			}			
		} 		
		finally {
			// The null check covers the null-cursor case handled above.
			if(cursor != null) {
				cursor.close();
			}
		}
		
		// Runs in every state, including the message states that pushed nothing inside the try
		// block.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}
	
	
}
