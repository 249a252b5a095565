/*
 * Provides the shared logic for the compact single-note widget: a subclass implements updateWidget
 * and uses the PendingIntent builders here to open configuration, edit a note or open the upgrade
 * screen. All checks of paid or unlocked state go through one ProState. getLicense loads it on
 * first use and keeps it for the life of the instance, so isUpgradeRequired, isRestricted and
 * repeated calls all read the same state. isTrialExpired compares a stored activation time with
 * todayMillis against a two-day limit.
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

import com.beldetor.qnotelistfree.ConfigureCompactNoteWidgetActivity;
import com.beldetor.qnotelistfree.ProSubscriptionActivity;

import java.util.Calendar;

public abstract class CompactNoteWidgetBase {
	/**
	 * Filled by getLicense on first call and reused afterwards; null until then.
	 */
	private ProState license = null;
	
	/**
	 * Nothing is loaded here; ProState is read lazily by getLicense when a check first needs it.
	 */
	public CompactNoteWidgetBase(Context context) {
	}
	
	/**
	 * Columns queried for cursors on the notes table.
	 */
	protected static final String[] projection = { "_id",
		"textcontent", "priority", "textcontent_markup", "background_color" };
	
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
		// Targets the compact-note configuration activity directly and passes the widget id and an
		// updating flag as extras.
		Intent configIntent = new Intent(context, ConfigureCompactNoteWidgetActivity.class);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		configIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		configIntent.putExtra("updating", true);

		// Request code appWidgetId keeps one PendingIntent per widget. PendingIntent matching
		// ignores extras, so with a shared code FLAG_UPDATE_CURRENT would overwrite another
		// widget's widget id extra.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return configPendingIntent;
	}
	
	/**
	 * Creates an intent to open the Edit-View of the note with the given ID
	 * @param appWidgetId
	 * @param noteId
	 * @return PendingIntent which starts the editing activity for the given note
	 */
	protected PendingIntent editNotePendingIntent(Context context, int appWidgetId, long noteId)
	{
		// The note URI is the intent's data, so edit intents for different notes stay distinct
		// even though each uses request code 0.
		Uri singleNoteUri = ContentUris.withAppendedId(NoteUris.CONTENT_URI, noteId);
		Intent editIntent = new Intent(Intent.ACTION_EDIT, singleNoteUri);
		editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		editIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		editIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				
		PendingIntent editPendingIntent = PendingIntent.getActivity(context, 0, editIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		return editPendingIntent;
	}
	
	/**
	 * Built only from the activity class and flags with request code 0, so every call, whatever
	 * noteId is, yields the same shared PendingIntent.
	 */
	protected PendingIntent proUpgradePendingIntent(Context context, long noteId)
	{		
		Intent proIntent = new Intent(context, ProSubscriptionActivity.class);
		proIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		proIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		proIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
		PendingIntent proPendingIntent = PendingIntent.getActivity(context, 0, proIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return proPendingIntent;
	}
	
	protected ProState getLicense(Context context)
	{
	    // load current state
	    if (this.license == null) {
	        this.license = new ProState();
	        // Loaded once per instance; changes to the stored state after this point are not seen
	        // by this object.
	        this.license.loadState(context);
	    }
	    return this.license;
	}
	
	public boolean isUpgradeRequired(Context context) {
	    // Very special case: user donated before 2015-05-02.
	    Calendar nowCal = Calendar.getInstance();
	    // getInstance keeps the current time of day; set replaces only year, month and day, giving
	    // a fixed cutoff moment.
	    Calendar cutoffCal = Calendar.getInstance();
	    cutoffCal.set(2015, Calendar.MAY, 2);
	    // special holds only when a donation is recorded and the current moment is still before
	    // that cutoff.
	    boolean special = getLicense(context).isDonated() && nowCal.before(cutoffCal);
	    
	    // True when any of the four ProState flags is set or special holds; each getLicense call
	    // returns the same cached object, so it is loaded at most once.
	    return getLicense(context).isProSubscription() ||
	            getLicense(context).isAllProFeaturesUpgrade() || getLicense(context).isOldSubscriptionUpgrade() ||
	            getLicense(context).isPromotionAllProFeatures() || special;
	}
	
    public boolean isRestricted(Context context)
    {
    	// True when isUpgradeRequired holds or widgets are unlocked; updaters show the
    	// trial-expired message only when this is false and isTrialExpired is true.
    	return isUpgradeRequired(context) || getLicense(context).isWidgetsUnlocked();
    }
	
	protected boolean isTrialExpired(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String TRIAL_ACTIVATION_KEY = "widgets_trial_activation_date";
		// check trial days
		if (prefs.contains(TRIAL_ACTIVATION_KEY)) {
			// The default 0 is never returned here, because contains was checked first.
			long activationRegion = prefs.getLong(TRIAL_ACTIVATION_KEY, 0);
			// Taking min and max makes the difference absolute, so a stored time later than today
			// is measured the same way.
			long earlierDate = Math.min(todayMillis(), activationRegion);
			// The limit below is 2*24*60*60*1000 = 172,800,000 ms. A gap of exactly two days is
			// not greater, so the trial still runs. A gap of three days (259,200,000 ms) returns
			// true.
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
