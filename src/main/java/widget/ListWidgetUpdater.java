/*
 * Renders list widgets. For one widget id it checks the folder id in the options and asks
 * NoteHelper whether the folder has notes. It then shows either a message or a list fed by a
 * remote adapter service. Next it sets the subclass's title and shows or hides the new-note,
 * overview, calendar and configure icons by boolean options, wiring each icon to its own
 * PendingIntent. Subclasses supply only the configure activity and the title. A ProState loaded
 * once by getLicense and a stored trial activation time decide whether the trial-expired message
 * replaces the list.
 */
package widget;

import app.notes2.NoteHelper;
import app.notes2.ProState;
import contract.NoteUris;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.beldetor.qnotelistfree.ProSubscriptionActivity;
import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.Splash_Activity;
import com.beldetor.qnotelistfree.ViewNoteActivity;
import com.beldetor.qnotelistfree.widgets.Recent_Note_List_Widget_Service;

import java.util.Calendar;

public abstract class ListWidgetUpdater {
	private final String tag = "Note_List_Widget_Update";
	/**
	 * Filled by getLicense on first call and reused afterwards.
	 */
	private ProState license = null;	
		
	public ListWidgetUpdater(Context context) {
	}

	/**
	 * The activity class that the configure icon opens for this widget type.
	 */
	abstract protected Class getConfigureActivity();
	
	/**
	 * Creates an intent template to open the View of a note (the note is filled in per list item)
	 * @return PendingIntent which starts the viewing activity
	 */
	protected PendingIntent viewNotePendingIntent(Context context)
	{
		// Only the target activity is set; clicks on list items merge their fill-in intent into
		// this template.
		Intent openIntent = new Intent(context, ViewNoteActivity.class);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		// From Android S a mutability flag is required. A list-item template must be mutable so
		// that fill-in intents can be merged into it; before S no flag is added.
		PendingIntent pIntentOpenNote  = PendingIntent.getActivity(context, 0, openIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
		
		return pIntentOpenNote;
	}	
	
	/**
	 * Creates an intent to create a new note in Edit view
	 * @return PendingIntent which starts the editing activity for the new note
	 */
	protected PendingIntent newNotePendingIntent(Context context, int appWidgetId)
	{
		// ACTION_INSERT on the notes content URI, with no note id attached.
		Intent newNoteIntent = new Intent(Intent.ACTION_INSERT, NoteUris.CONTENT_URI);
		newNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newNoteIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		newNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		
		// Request code appWidgetId gives each widget its own new-note PendingIntent.
		PendingIntent newNotePendingIntent = PendingIntent.getActivity(context, appWidgetId, newNoteIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return newNotePendingIntent;
	}
	
	protected PendingIntent proUpgradePendingIntent(Context context, long noteId)
	{		
		Intent proIntent = new Intent(context, ProSubscriptionActivity.class);
		proIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		proIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
		// The same intent and request code 0 on every call, so all widgets share one
		// PendingIntent.
		PendingIntent proPendingIntent = PendingIntent.getActivity(context, 0, proIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return proPendingIntent;
	}
	
	
	private PendingIntent overviewPendingIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(context, Splash_Activity.class);
		// The distinct action keeps this intent apart from the calendar intent, which uses the
		// same request code.
		intent.setAction("com.beldetor.notelist.startup_screen.overview");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The startup_screen extra names the screen that Splash_Activity receives.
		intent.putExtra("startup_screen", "OVERVIEW");

		PendingIntent piOverview = PendingIntent.getActivity(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return piOverview;
	}

	private PendingIntent calendarPendingIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(context, Splash_Activity.class);
		intent.setAction("com.beldetor.notelist.startup_screen.calendar");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Differs from the overview intent only in its action and its startup_screen value.
		intent.putExtra("startup_screen", "CALENDAR");

		PendingIntent piCalendar = PendingIntent.getActivity(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return piCalendar;
	}
	
	private PendingIntent configurePendingIntent(Context context, int appWidgetId)
	{		
		// The target comes from the subclass, so each list widget type opens its own
		// configuration.
		Intent configIntent = new Intent(context, getConfigureActivity());
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		configIntent.putExtra("updating", true);

		// Request code appWidgetId keeps one configure intent per widget, so another widget cannot
		// overwrite its widget id extra.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return configPendingIntent;
	}
	
	/**
	 * Calculates the date for today.
	 * @return A long, which holds todays date in milliseconds (UNIX time)
	 */
	private long todayMillis() 
	{
		Calendar today = Calendar.getInstance();
		int tod_day = today.get(today.DAY_OF_MONTH);
		int tod_mon = today.get(today.MONTH);
		int tod_year = today.get(today.YEAR);
		// Resetting to the epoch instant makes the time-of-day fields come from that instant, so
		// every call on the same day returns the same value; the date was read beforehand.
		today.setTimeInMillis(0);
		today.set(tod_year, tod_mon, tod_day);						
		return today.getTimeInMillis();
	}
	
	/**
	 * Text placed in the widget's title view on each update.
	 */
	protected abstract CharSequence getTitle(Context context);
	
	public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ContentValues options) {
		// Fresh views on each call, so everything the widget shows is set again below.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.list_widget_layout);
		
		// check for missing folder id
		if (!options.containsKey("NOTE_LIST_WIDGET_KEY_FOLDER_ID")) {
			// Leaves the widget untouched when no folder id is stored.
			return;
		}				
		// check if folder id from options is valid
		long idOfFolder = options.getAsLong("NOTE_LIST_WIDGET_KEY_FOLDER_ID");		 
		// -1 means no folder was chosen, with the same result as a missing key.
		if (idOfFolder == -1) {
			return;
		}

		String textContent;
		// Only the number of loaded notes is used, to choose the state; the hide-completed option
		// must be present, because its Boolean is unboxed.
		NoteHelper noteHelper = new NoteHelper();
		// recent notes
		final String sortOrder = "notes.planned_date DESC";
		// no entry found?
		if (noteHelper.loadNotes(context, idOfFolder, sortOrder, null, 0, 0, options.getAsBoolean("WIDGET_KEY_HIDE_COMPLETED_ITEMS")).size() == 0) {		
			textContent = context.getString(R.string.li_no_entries_found);
			// The empty state sets no click target.
			remoteViews.setViewVisibility(R.id.imgPriority, View.GONE);				
		}
		else {
			// The trial message appears only when isRestricted is false and the trial gap is over
			// two days; tapping then opens the upgrade screen.
			if (!isRestricted(context) && isTrialExpired(context)) {
				textContent = context.getString(R.string.widget_trial_expired);
				remoteViews.setViewVisibility(R.id.imgPriority, View.GONE);
				remoteViews.setOnClickPendingIntent(R.id.notewidget, proUpgradePendingIntent(context, appWidgetId));				
			}
			else {
				// open note when note is clicked
				PendingIntent notePendingIntent = viewNotePendingIntent(context);
				// In this state only the list template is set; the widget body gets no tap target.
				remoteViews.setPendingIntentTemplate(R.id.lvNoteContentWidget, notePendingIntent);
				textContent = "";
			}
		}
		
		// Any message hides the list; the empty string shows it.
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
			Intent serviceIntent = new Intent(context, Recent_Note_List_Widget_Service.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Encoding the intent into its data URI makes it unique per widget id, since Intent
			// equality ignores extras.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));	
			// Every subclass is fed by the recent-notes list service.
			remoteViews.setRemoteAdapter(appWidgetId, R.id.lvNoteContentWidget, serviceIntent);
	
						
			// Pushed before the title and icons are set, so the adapter is attached when the
			// reload below runs; the final push adds the rest.
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			// reload listview
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvNoteContentWidget);				
			
		}
		
		// set overall widget title
		remoteViews.setTextViewText(R.id.tvTitle, getTitle(context));
		
		// enable/disable icons
		if (options.getAsBoolean("WIDGET_KEY_ACTION_NEW_NOTE")) {
			// Each of the four icons is driven by one boolean option, which must be present, since
			// getAsBoolean is unboxed.
			remoteViews.setViewVisibility(R.id.ty_new_note, View.VISIBLE);
	        remoteViews.setOnClickPendingIntent(R.id.ty_new_note, newNotePendingIntent(context, appWidgetId));
		}
		else {
			remoteViews.setViewVisibility(R.id.ty_new_note, View.GONE);
		}
		

		if (options.getAsBoolean("WIDGET_KEY_ACTION_OVERVIEW")) {
			remoteViews.setViewVisibility(R.id.ty_widget_overview, View.VISIBLE);
	        remoteViews.setOnClickPendingIntent(R.id.ty_widget_overview, overviewPendingIntent(context, appWidgetId));
		}
		else {
			remoteViews.setViewVisibility(R.id.ty_widget_overview, View.GONE);
		}
		
		if (options.getAsBoolean("WIDGET_KEY_ACTION_CALENDAR")) {
			remoteViews.setViewVisibility(R.id.ty_widget_calendar, View.VISIBLE);
	        remoteViews.setOnClickPendingIntent(R.id.ty_widget_calendar, calendarPendingIntent(context, appWidgetId));
		}
		else {
			remoteViews.setViewVisibility(R.id.ty_widget_calendar, View.GONE);
		}
		
		if (options.getAsBoolean("WIDGET_KEY_ACTION_CONFIGURE")) {
			remoteViews.setViewVisibility(R.id.ty_widget_configure, View.VISIBLE);
	        remoteViews.setOnClickPendingIntent(R.id.ty_widget_configure, configurePendingIntent(context, appWidgetId));
		}
		else {
			remoteViews.setViewVisibility(R.id.ty_widget_configure, View.GONE);
		}
		
		// This final push carries the title, icons and click targets for every state.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	protected ProState getLicense(Context context)
	{
	    // load current state
	    if (this.license == null) {
	        this.license = new ProState();
	        // Loaded once per updater instance, and ListWidgetProvider uses one instance for all
	        // ids of an update.
	        this.license.loadState(context);
	    }
	    return this.license;
	}
	
	public boolean isUpgradeRequired(Context context) {
	    // Very special case: user donated before 2015-05-02.
	    Calendar nowCal = Calendar.getInstance();
	    Calendar cutoffCal = Calendar.getInstance();
	    // getInstance keeps the current time of day; set replaces only year, month and day, giving
	    // a fixed cutoff moment.
	    cutoffCal.set(2015, Calendar.MAY, 2);
	    // special holds only for a recorded donation while the current moment is still before that
	    // cutoff.
	    boolean special = getLicense(context).isDonated() && nowCal.before(cutoffCal);
	    
	    // True when any of the four ProState flags is set or special holds; all reads share the
	    // single cached ProState.
	    return getLicense(context).isProSubscription()
	            || getLicense(context).isAllProFeaturesUpgrade() || getLicense(context).isOldSubscriptionUpgrade()
	            || getLicense(context).isPromotionAllProFeatures() || special;
	}
	
    public boolean isRestricted(Context context)
    {
    	// True when isUpgradeRequired holds or widgets are unlocked; updateWidget shows the trial
    	// message only when this is false.
    	return isUpgradeRequired(context) || getLicense(context).isWidgetsUnlocked();
    }

	protected boolean isTrialExpired(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String TRIAL_ACTIVATION_KEY = "widgets_trial_activation_date";
		// check trial days
		if (prefs.contains(TRIAL_ACTIVATION_KEY)) {
			// The default 0 is never returned, because contains was checked first.
			long activationRegion = prefs.getLong(TRIAL_ACTIVATION_KEY, 0);
			// Min and max make the gap absolute, so a stored time later than today also counts.
			long earlierDate = Math.min(todayMillis(), activationRegion);
			// The limit below is 172,800,000 ms. A gap of exactly two days is not greater and
			// keeps the trial running; three days (259,200,000 ms) returns true.
			Long trialTimeRemaining = (Math.max(todayMillis(), activationRegion) - earlierDate);
			// trial lasts two days
			if (trialTimeRemaining > 2*24*60*60*1000) {
				return true;
			}
		}
		
		// With no stored activation time the trial counts as not expired.
		return false;
	}	

}
