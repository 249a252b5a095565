/*
 * Builds the single row shown by a one-note home-screen widget. getViewAt reads the widget's saved
 * settings to find a note id, queries that note from the notes provider, and shows its text styled
 * with any stored span markup. If no note is found, it shows a prompt that opens the configuration
 * screen instead. The widget's current size comes from AppWidgetManager options, is converted to
 * pixels and reduced by the paddings; an off-screen TextView then measures the text so that blank
 * lines can be appended to fill the remaining height. onCreate must run before getViewAt because
 * it supplies the AppWidgetManager, and the cursor is kept between calls only so that it can be
 * closed later.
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
import com.beldetor.qnotelistfree.ConfigureCompactNoteWidgetActivity;
import com.beldetor.qnotelistfree.R;

class CompactNoteWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Converts density-independent pixels to screen pixels with the display metrics; for example,
     * 100 dp on a screen of density 2.0 gives 200 px. The widget option sizes are given in dp, so
     * they pass through here before the pixel paddings are subtracted.
     */
    public static float dpToPx(final Context context, final float dp) 
    {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
	
    private final String logTag = "Compact_Note..Factory";

    // Main projection
    private final static String[] projection = { "_id",
    	"textcontent", "priority",
    	"textcontent_markup" };

    private final Context context;
    private final int appWidgetId;
    /**
     * Holds the cursor from the latest getViewAt query; the next getViewAt call or onDestroy
     * closes it.
     */
    private Cursor cursor = null;
    /**
     * Reloaded on every getViewAt call, so a note chosen again in the configuration screen shows
     * on the next refresh.
     */
    private ContentValues settings = null;
    /**
     * Set in onCreate; getViewAt reads the widget's size options through it.
     */
    private AppWidgetManager appWidgetManager = null;
    
	private int getTextColor(Context context) {
		return context.getResources().getColor(R.color.widget_note_text);
	}
    /**
     * Uses the widget id as the request code, so each widget gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id. The "updating"
     * extra tells the configuration screen that an existing widget is being changed.
     */
    protected PendingIntent createConfigPendingIntent(final Context context, final int mAppWidgetId) {
        Intent configIntent = new Intent(context, ConfigureCompactNoteWidgetActivity.class);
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
     * Returns a plain Intent rather than a PendingIntent, because getViewAt passes it as a fill-in
     * that the collection's pending-intent template merges in when the row is tapped.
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
     * If the service intent carries no widget id, the id becomes INVALID_APPWIDGET_ID and the
     * settings lookup uses that value.
     */
    public CompactNoteWidgetFactory(Context ctxt, Intent intent) {
        this.context = ctxt;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * The widget always shows exactly one row, whether or not a note is found.
     */
    @Override
    public int getCount() {
        return (1);
    }

    /**
     * The position doubles as the id, which is stable because there is only one row.
     */
    @Override
    public long getItemId(int position) {
        return (position);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return (null);
    }

    @Override
    public RemoteViews getViewAt(int position) {
    	settings = WidgetPreferences.load(context, appWidgetId, context.getString(R.string.widget_compact_note_key_prefix));
    	
        // Run the provider queries under this app's own identity.
        long token = Binder.clearCallingIdentity();
        
        CharSequence textToStyle = null;
        // Key under which the configuration screen stores the chosen note id for this widget.
        long noteId = settings.getAsLong("COMPACT_NOTE_WIDGET_NOTE_ID");
        
        Uri uri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);
        
        // Closes the cursor of the previous refresh before replacing it, so that only one cursor
        // is open at a time.
        if (cursor != null) cursor.close();
        cursor = this.context.getContentResolver().query(uri, projection, null, null, "notes.planned_date DESC");
        
        int availableTextHeight = 0;
        int availableTextWidth = 0;
        try {
	        Resources res = context.getResources();
	        float widgetPadding = res.getDimension(R.dimen.widget_padding);
	        float listPadding = res.getDimension(R.dimen.widget_list_padding);
	        float progressBarHeight = res.getDimension(R.dimen.widget_progress_bar_height);
	        
	        // Depends on onCreate having set appWidgetManager. Any exception in this block is
	        // caught below, and both sizes stay 0.
	        Bundle option = appWidgetManager.getAppWidgetOptions(appWidgetId);
	        float minHeight;
	        float minWidth;
	        // In portrait the widget is laid out at its minimum width and maximum height, and in
	        // landscape at its maximum width and minimum height, so each branch picks that pair.
	        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	minHeight = dpToPx(context, option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
	        	minWidth = dpToPx(context, option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
	        } else {
	        	minHeight = dpToPx(context, option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)); 
	        	minWidth = dpToPx(context, option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
	        }
	        
	        // Example: with a height of 400 px, widget padding 8, list padding 8 and a progress
	        // bar of 4, the result is 400 − 16 − 16 − 4 − 4 = 360 px. Casting to int drops the
	        // fraction.
	        availableTextHeight = (int) (minHeight - 2*widgetPadding - 2*listPadding - listPadding/2 - progressBarHeight);
	        // Uses the same paddings as the height, without the progress bar, which only takes
	        // vertical space.
	        availableTextWidth = (int) (minWidth - 2*widgetPadding - 2*listPadding - listPadding/2);
        } catch (Exception e) {
        	// When the size can't be read, both sizes stay 0, and the padding step below is
        	// skipped because it needs a positive height.
        	if (e.getMessage() != null) Log.i(logTag, "An exception occured while determining the widget size. " + e.getMessage());
        	else Log.i(logTag, "An exception occured while determining the widget size.");
        }
        
        RemoteViews row = new RemoteViews(
                context.getPackageName(),
                R.layout.compact_note_widget_row);
                
        // Do we have notes?
        if ((cursor != null) && (cursor.moveToFirst())) {
            // Column 1 of the projection is textcontent; columns 0 and 2 are fetched but not read
            // here.
            textToStyle = cursor.getString(1);
            // Tapping the row opens the chosen note for editing.
            row.setOnClickFillInIntent(R.id.widget_note_row, createEditIntent(context, appWidgetId, noteId));
            
            // Check if string contains markup data and style the string with it.
            if (!cursor.isNull(3)) {
            	String markupData = cursor.getString(3);
            	// An empty markup string is treated the same as a null column: the text stays
            	// plain.
            	if (!markupData.equals("")) {
	            	SpannableString textToStyleSpannable = new SpannableString(textToStyle);
	            	// Applies the stored spans onto the spannable in place, so the result keeps
	            	// the original characters with the formatting restored.
	            	SpanSerializer.deserialize(textToStyleSpannable, markupData);
	            	textToStyle = textToStyleSpannable;
            	}
            }
        } else {
        	// Reached when the note id matches no row, for example when the note was deleted.
        	// Tapping then reopens configuration so another note can be picked.
        	textToStyle = context.getString(R.string.widget_no_note_selected);
        	row.setOnClickPendingIntent(R.id.widget_note_row, createConfigPendingIntent(context, appWidgetId));
        }
        
        row.setTextColor(R.id.textview, getTextColor(context));
        
        // Pad the text with empty lines to fill the available widget height.
        if (availableTextHeight > 0) {
	        try {        	
		        // Creates a throwaway view that is never attached. It uses the same text style as
		        // the widget body, so its measured height matches what the widget will draw.
		        TextView tmpText = new TextView(context);
		        tmpText.setTextAppearance(context, R.style.WidgetNoteBodyText);
		        tmpText.setText(textToStyle);
				int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				// Measures at exactly the available width with unlimited height, so the measured
				// height is the height of the text after wrapping.
				tmpText.measure(View.MeasureSpec.makeMeasureSpec(availableTextWidth,
						View.MeasureSpec.EXACTLY), widthSpec);
				int textHeight = tmpText.getMeasuredHeight();
				
				// Padding is only added when the text is shorter than the space; longer text is
				// left unchanged.
				if (textHeight < availableTextHeight) {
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
					// The height of one extra line is the difference between the two measurements.
					// Example: 360 px available, text 100 px, text plus one newline 130 px gives
					// floor(260 / 30) = 8 newlines.
					int numberEmptyLinesToBeAdded = (int) Math
							.floor((availableTextHeight - textHeight)
									/ (textHeightWithOneEmtpyLine - textHeight));
					String newLinesToBeAdded = "";
					for (int i = 0; i < numberEmptyLinesToBeAdded; i++) {
						newLinesToBeAdded += "\n";
					}
					// When the count is 0, the text is left as is so that any spans are not
					// rebuilt for nothing.
					if (!newLinesToBeAdded.equals("")) {
						textToStyle = TextUtils.concat(textToStyle, newLinesToBeAdded);
					}
			    }
	        } catch(Exception e) {
	        	if (e.getMessage() != null) Log.i(logTag, "An exception occured while calculating the widget size. " + e.getMessage());
	        	else Log.i(logTag, "An exception occured while calculating the widget size.");
	        }
        }
        
        // Sets the text after padding so that the appended newlines are included.
        row.setTextViewText(R.id.textview, textToStyle);

        // Restores the caller identity that was cleared before the query, once all provider access
        // is finished.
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
        // Ids come from positions, which do not change for the single row.
        return (true);
    }

    @Override
    public void onCreate() {
    	// Runs before any getViewAt call and provides the manager used for the size options.
    	appWidgetManager = AppWidgetManager.getInstance(context);
    }

    /**
     * Nothing is cached here, because getViewAt queries the note again each time.
     */
    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    	// Releases the last cursor opened by getViewAt.
    	if (cursor != null) cursor.close();
    }
}
