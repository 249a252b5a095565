/*
 * Builds the single row of a one-note widget that shows the note's title, its text and an add-note
 * button. getViewAt loads the widget's settings, queries the chosen note from the notes provider,
 * and fills in its text (styled with any stored span markup) and its title. When the query returns
 * no rows, it shows a prompt that opens the configuration screen. The widget size from
 * AppWidgetManager options, less the paddings and the measured title height, sets how many blank
 * lines are appended so that the body fills the widget. onCreate must run first to supply the
 * AppWidgetManager, and the cursor is held only until the next refresh or onDestroy closes it.
 */
package com.beldetor.qnotelistfree.widgets;

import contract.NoteUris;
import widget.WidgetPreferences;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.beldetor.library.SpanSerializer;
import com.beldetor.qnotelistfree.ConfigureNoteWidgetActivity;
import com.beldetor.qnotelistfree.R;

class NoteWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Converts dp to pixels with the display metrics, for example 50 dp at density 3.0 gives 150
     * px. The option sizes are in dp, while the paddings from resources are already in pixels.
     */
    public static float dpToPx(final Context context, final float dp) 
    {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
	
    private final String logTag = "NoteWidgets...Factory";

    // Main projection
    private final static String[] projection = { "_id",
    	"textcontent", "priority",
    	"textcontent_markup", "title" };

    private final Context context;
    private final int appWidgetId;
    /**
     * Holds the cursor of the latest getViewAt query until the next call or onDestroy closes it.
     */
    private Cursor cursor = null;
    /**
     * Reloaded on each getViewAt call from the note-widget preferences for this widget id.
     */
    private ContentValues settings = null;
    /**
     * Set in onCreate and used in getViewAt to read the widget's current size options.
     */
    private AppWidgetManager appWidgetManager = null;
    
	private int getTextColor(Context context) {
		return context.getResources().getColor(R.color.widget_note_text);
	}
	
	/**
	 * Measures the title as a single line at the exact available width in the title style, then
	 * adds the list padding rounded to whole pixels. Example: a 40 px line with 8.4 px padding
	 * gives 48. getViewAt subtracts this from the height left for the body.
	 */
	private int measureTitleHeight(CharSequence title, int availableTextWidth) {
		float headerRowPadding = context.getResources().getDimension(R.dimen.widget_list_padding);
		TextView tmpText = new TextView(context);
        tmpText.setTextAppearance(context, R.style.WidgetNoteTitleText);
        tmpText.setText(title);
        tmpText.setSingleLine(true);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		tmpText.measure(View.MeasureSpec.makeMeasureSpec(availableTextWidth,
						View.MeasureSpec.EXACTLY), widthSpec);
		return tmpText.getMeasuredHeight() + Math.round(headerRowPadding);
	}
	
    /**
     * The widget id serves as the request code, keeping one PendingIntent per widget.
     * FLAG_UPDATE_CURRENT refreshes its extras, and "updating" marks the launch as a change to an
     * existing widget.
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
    
    /**
     * Builds a plain fill-in Intent for the note's content URI. The collection's pending-intent
     * template turns it into an edit action when the row is tapped.
     */
    protected Intent createEditIntent(final Context context, final int widgetId, final long noteId) {
        // Append the note's id to the Notes URI to get the URI for that
        // particular note
        Uri noteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);

        Intent editNoteIntent = new Intent(Intent.ACTION_EDIT, noteUri);
        editNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        editNoteIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        editNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        
        editNoteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        
        return editNoteIntent;
    }
    
    /**
     * Creates a new note in the notes collection. Unlike the edit intent, it carries no widget id
     * extra.
     */
    protected Intent createInsertIntent(final Context context, final int widgetId) {
        Intent insertNoteIntent = new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI);
        insertNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        insertNoteIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        insertNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        
        return insertNoteIntent;
    }

    /**
     * A missing widget id extra falls back to INVALID_APPWIDGET_ID.
     */
    public NoteWidgetFactory(Context ctxt, Intent intent) {
        this.context = ctxt;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public int getCount() {
        // A single row always holds either the note or the prompt.
        return (1);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id; with a single row it never changes.
        return (position);
    }

    @Override
    public RemoteViews getLoadingView() {
        // A null view makes the host use its default loading view.
        return (null);
    }

    @Override
    public RemoteViews getViewAt(int position) {
    	settings = WidgetPreferences.load(context, appWidgetId, context.getString(R.string.widget_note_key_prefix));
    	
        // Run the provider queries under this app's own identity.
        long token = Binder.clearCallingIdentity();
        
        CharSequence textToStyle = null;
        String title = "";
        // Key under which the configuration screen saves this widget's note id.
        long noteId = settings.getAsLong("NOTE_WIDGET_NOTE_ID");
        
        Uri uri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);
        
        // Closes the previous refresh's cursor before reassigning it.
        if (cursor != null) cursor.close();
        // Queries one note by its id URI. Columns 1, 3 and 4 (text, markup and title) are read
        // below.
        cursor = this.context.getContentResolver().query(uri, projection, null, null, "notes.planned_date DESC");
        
        int availableTextHeight = 0;
        int availableTextWidth = 0;
        try {
	        Resources res = context.getResources();
	        float widgetPadding = res.getDimension(R.dimen.widget_padding);
	        float listPadding = res.getDimension(R.dimen.widget_list_padding);
	        float progressBarHeight = res.getDimension(R.dimen.widget_progress_bar_height);
	        
	        // Relies on onCreate having set appWidgetManager; any failure here leaves both sizes
	        // at 0.
	        Bundle option = appWidgetManager.getAppWidgetOptions(appWidgetId);
	        float minHeight;
	        float minWidth;
	        // The portrait layout takes the minimum width and the maximum height, and the
	        // landscape layout the opposite pair, so each branch reads the matching options.
	        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	minHeight = dpToPx(context, option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
	        	minWidth = dpToPx(context, option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
	        } else {
	        	minHeight = dpToPx(context, option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)); 
	        	minWidth = dpToPx(context, option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
	        }
	        
	        // Example: 500 px of height, widget padding 10, list padding 8, progress bar 6 gives
	        // 500 − 20 − 16 − 4 − 6 = 454 px before the title is taken out.
	        availableTextHeight = (int) (minHeight - 2*widgetPadding - 2*listPadding - listPadding/2 - progressBarHeight);
	        availableTextWidth = (int) (minWidth - 2*widgetPadding - 2*listPadding - listPadding/2);
        } catch (Exception e) {
        	// Logging is the only handling, and the padding step is skipped because the height
        	// stays 0.
        	if (e.getMessage() != null) Log.i(logTag, "An exception occured while determining the widget size. " + e.getMessage());
        	else Log.i(logTag, "An exception occured while determining the widget size.");
        }
        
        RemoteViews row = new RemoteViews(
                context.getPackageName(),
                R.layout.note_widget_row);
        // A separate copy, because the title height is subtracted from it later while
        // availableTextHeight keeps the full value.
        int availableTextHeightForNotes = availableTextHeight;
                
        // Do we have notes?
        if (cursor.getCount() == 0) {
        	// No row matches the stored id, so the row prompts the user to pick a note, and
        	// tapping it reopens configuration.
        	textToStyle = context.getString(R.string.widget_no_note_selected);
        	row.setOnClickPendingIntent(R.id.widget_note_row, createConfigPendingIntent(context, appWidgetId));
        } else {
        	// The id lookup yields at most the one matching row, so only the first row is read.
        	cursor.moveToFirst();
            textToStyle = cursor.getString(1);
            // A null title from the database is kept as the empty default.
            title = cursor.isNull(4) ? "" : cursor.getString(4);
            // Tapping the row opens this note for editing through the collection's click template.
            row.setOnClickFillInIntent(R.id.widget_note_row, createEditIntent(context, appWidgetId, noteId));
            
            // Check if string contains markup data and style the string with it.
            if (!cursor.isNull(3)) {
            	String markupData = cursor.getString(3);
            	// An empty markup string leaves the text unstyled, the same as a null column.
            	if (!markupData.equals("")) {
	            	SpannableString textToStyleSpannable = new SpannableString(textToStyle);
	            	// Restores the serialized spans onto the spannable in place, keeping the text
	            	// unchanged.
	            	SpanSerializer.deserialize(textToStyleSpannable, markupData);
	            	textToStyle = textToStyleSpannable;
            	}
            }
        }
        
        int textColor = getTextColor(context); 
        row.setTextColor(R.id.title, textColor);
        row.setTextColor(R.id.textview, textColor);
        
        row.setTextViewText(R.id.title, title);
        // An empty title removes the title view with GONE, so it takes no space and the body moves
        // up.
        if (!title.equals(""))
        	row.setViewVisibility(R.id.title, View.VISIBLE);
        else
        	row.setViewVisibility(R.id.title, View.GONE);
        
        // Pad the text with empty lines to fill the available widget height.
        if (availableTextHeightForNotes > 0) {
	        try {        	
	        	// Only a visible title takes height away from the body; an empty one is GONE and
	        	// uses none.
	        	if (!title.equals(""))
	        		availableTextHeightForNotes -= measureTitleHeight(title, availableTextWidth);
	        	
		        // An unattached TextView in the body style stands in for the widget's text view so
		        // that its wrapped height can be measured.
		        TextView tmpText = new TextView(context);
		        tmpText.setTextAppearance(context, R.style.WidgetNoteBodyText);
		        tmpText.setText(textToStyle);
				int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				// Exact available width with unlimited height gives the text's natural wrapped
				// height.
				tmpText.measure(View.MeasureSpec.makeMeasureSpec(availableTextWidth,
						View.MeasureSpec.EXACTLY), widthSpec);
				int textHeight = tmpText.getMeasuredHeight();
				
				// Padding only applies when the body is shorter than the space left after the
				// title.
				if (textHeight < availableTextHeightForNotes) {
					// Add one empty line to calculate its height and then add as many lines as possible to fill the entire widget space 
			        CharSequence tmpStringWithOneEmptyLine = TextUtils.concat(textToStyle, "\n");
			        tmpText = new TextView(context);
			        tmpText.setTextAppearance(context, R.style.WidgetNoteBodyText);
			        tmpText.setText(tmpStringWithOneEmptyLine);
			        widthSpec = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					tmpText.measure(View.MeasureSpec.makeMeasureSpec(availableTextWidth,
									View.MeasureSpec.EXACTLY), widthSpec);
			
					float textHeightWithOneEmtpyLine = tmpText
							.getMeasuredHeight();
					// One line's height is the growth from adding a newline. Example: 300 px left,
					// text 90 px, 120 px with a newline gives floor(210 / 30) = 7 newlines.
					int numberEmptyLinesToBeAdded = (int) Math
							.floor((availableTextHeightForNotes - textHeight)
									/ (textHeightWithOneEmtpyLine - textHeight));
					String newLinesToBeAdded = "";
					for (int i = 0; i < numberEmptyLinesToBeAdded; i++) {
						newLinesToBeAdded += "\n";
					}
					// No newlines means the styled text is kept as is.
					if (!newLinesToBeAdded.equals("")) {
						textToStyle = TextUtils.concat(textToStyle, newLinesToBeAdded);
					}
			    }
	        } catch(Exception e) {
	        	if (e.getMessage() != null) Log.i(logTag, "An exception occured while calculating the widget size. " + e.getMessage());
	        	else Log.i(logTag, "An exception occured while calculating the widget size.");
	        }
        }
        
        // Sets the body after padding so that the appended blank lines are part of it.
        row.setTextViewText(R.id.textview, textToStyle);
        
        // Sets the add-note button on every refresh, whether or not a note was found.
        row.setOnClickFillInIntent(R.id.notewidget_add_note, createInsertIntent(context, appWidgetId));

        // Restores the identity cleared before the query once the provider work is done.
        Binder.restoreCallingIdentity(token);
        
        return (row);
    }

    @Override
    public int getViewTypeCount() {
        // Only one row layout is used.
        return (1);
    }

    @Override
    public boolean hasStableIds() {
        // The single row's position-based id does not change.
        return (true);
    }

    @Override
    public void onCreate() {
    	// Supplies the manager that getViewAt needs for the size options, so it must run before
    	// getViewAt.
    	appWidgetManager = AppWidgetManager.getInstance(context);
    }

    /**
     * Left empty because getViewAt queries the note again on every call.
     */
    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    	// Closes the cursor left open by the last getViewAt.
    	if (cursor != null) cursor.close();
    }
}
