/*
 * Holds the shared logic for the full single-note widget. A subclass's updateWidget uses the
 * PendingIntent builders here to configure the widget, edit a note, create a new note or open the
 * upgrade screen. getLicense loads ProState lazily and caches it in the instance, so every check
 * through isUpgradeRequired and isRestricted reads the same state. isTrialExpired measures the gap
 * between a stored activation time and todayMillis against a two-day limit.
 */
package widget;

import app.notes2.ProState;
import contract.NoteUris;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.beldetor.qnotelistfree.ConfigureNoteWidgetActivity;
import com.beldetor.qnotelistfree.ProSubscriptionActivity;

import java.util.Calendar;

public abstract class NoteWidgetBase {
	/**
	 * Filled by getLicense on first call and reused afterwards; null until then.
	 */
	private ProState license = null;
	
	/**
	 * Nothing is loaded here; ProState is read lazily by getLicense.
	 */
	public NoteWidgetBase(Context context) {
	}
	
	/**
	 * Columns queried for cursors on the notes table.
	 */
	protected static final String[] projection = { "_id",
		"title", "textcontent", "priority", "created_date", "textcontent_markup", "background_color" };
	
	/**
	 * Implementations build fresh RemoteViews for one widget id from its options and push them
	 * through appWidgetManager.
	 */
	public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ContentValues options);

	/**
	 * Calculates the date for today.
	 * @return A long, which holds todays date in milliseconds (UNIX time)
	 */
	private long todayMillis() 
	{
		// Today's year, month and day are read first, because setTimeInMillis(0) below replaces
		// them.
		Calendar today = Calendar.getInstance();
		int tod_day = today.get(today.DAY_OF_MONTH);
		int tod_mon = today.get(today.MONTH);
		int tod_year = today.get(today.YEAR);
		// Resetting to the epoch instant makes hour, minute, second and millisecond come from that
		// instant instead of the current time, so every call on the same day returns the same
		// value.
		today.setTimeInMillis(0);
		today.set(tod_year, tod_mon, tod_day);						
		return today.getTimeInMillis();
	}
	
	
	/**
	 * Opens the widget configuration activity.
	 * @param context
	 * @param appWidgetId
	 * @return pending intent, which opens the configuration activity
	 */
	protected PendingIntent configurePendingIntent(Context context, int appWidgetId)
	{		
		// Targets the note-widget configuration activity and passes the widget id and an updating
		// flag as extras.
		Intent configIntent = new Intent(context, ConfigureNoteWidgetActivity.class);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		configIntent.putExtra("updating", true);

		// Request code appWidgetId keeps one PendingIntent per widget. Matching ignores extras, so
		// a shared code with FLAG_UPDATE_CURRENT would overwrite another widget's widget id extra.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return configPendingIntent;
	}
	
	/**
	 * Creates an intent to open the Edit-View of the note with the given ID
	 * @param noteId
	 * @return PendingIntent which starts the editing activity for the given note
	 */
	protected PendingIntent editNotePendingIntent(Context context, long noteId)
	{
		// The note URI is the intent's data, so edit intents for different notes stay distinct
		// under request code 0.
		Uri singleNoteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);
		Intent editIntent = new Intent(Intent.ACTION_EDIT, singleNoteUri);
		editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		editIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);		
		editIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		
		// No widget id is attached, so two widgets showing the same note share this PendingIntent.
		PendingIntent editPendingIntent = PendingIntent.getActivity(context, 0, editIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		return editPendingIntent;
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
				
		// The same intent and request code 0 on every call, so every widget shares one
		// PendingIntent, whatever noteId is.
		PendingIntent proPendingIntent = PendingIntent.getActivity(context, 0, proIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return proPendingIntent;
	}
	
	protected ProState getLicense(Context context)
	{
	    // load current state
	    if (this.license == null) {
	        this.license = new ProState();
	        // Loaded once per instance; later changes to the stored state are not seen by this
	        // object.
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
	    
	    // True when any of the four ProState flags is set or special holds; every getLicense call
	    // returns the same cached object.
	    return getLicense(context).isProSubscription() ||
	            getLicense(context).isAllProFeaturesUpgrade() || getLicense(context).isOldSubscriptionUpgrade() ||
	            getLicense(context).isPromotionAllProFeatures() || special;
	}
	
  public boolean isRestricted(Context context) {
      // True when isUpgradeRequired holds or widgets are unlocked; the trial message is shown only
      // when this is false and isTrialExpired is true.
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
			// Min and max make the gap absolute, so a stored time later than today is measured the
			// same way.
			long earlierDate = Math.min(todayMillis(), activationRegion);
			// The limit below is 2*24*60*60*1000 = 172,800,000 ms. Exactly two days apart is not
			// greater, so the trial still runs; three days (259,200,000 ms) returns true.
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
