/*
 * Base activity for the note-list screens that follows a background sync and shows its state in
 * the toolbar (or action bar) and in a dashboard status box. In onResume the activity checks
 * whether it is the configured startup screen. If so, it runs one-time upgrade steps and a daily
 * startup count, then starts the queued dashboard messages. Subclasses that return true from
 * usesStartupScreen also get a sync-status observer and a local broadcast receiver, both
 * registered in onResume and removed in onPause. Sync events reach updateSyncStatus on the UI
 * thread, which rebuilds the toolbar buttons from the SyncStatus logs and refreshes the status
 * box.
 */
package com.beldetor.qnotelistfree;

import app.checks.AdsCheck;
import app.checks.LicenseCheck;
import app.checks.PromotionCheck;
import app.checks.SettingCheck;
import app.checks.TrialCheck;
import app.checks.VersionCheck;
import app.dialog.ConfirmDialog2;
import app.dialog.InfoDialog2;
import app.dialog.NoticeDialog;
import app.dialog.StartupDialogHelper;
import app.drivesync.DriveSyncUtils;
import app.drivesync.SyncSession;
import app.drivesync.SyncStatus;
import app.notes2.NoteHelper;
import app.permission.PermissionRationaleDialog;
import contract.NoteUris;
import app.ui.PurchaseActivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beldetor.library.DateUtils;
import com.beldetor.qnotelistfree.background.NotelistManualSyncBackgroundService;
import com.beldetor.qnotelistfree.home.HomeActivity;
import com.beldetor.qnotelistfree.messages.BaseMessageView;
import com.beldetor.qnotelistfree.messages.MessageContainer;
import com.beldetor.qnotelistfree.messages.RateAppMessage;
import com.beldetor.qnotelistfree.messages.SyncAttentionMessage;
import com.beldetor.qnotelistfree.messages.SyncNotEnabledMessage;

public abstract class SyncAwareNotelistActivity extends PurchaseActivity implements SyncStatusObserver {

	private static final String TAG = "NotelistFrag...Activity";
	
	/**
	 * Compared with the stored "app_version" preference in checkAppVersionUpgrade; when the two
	 * differ, the upgrade steps run once and this value is then written back.
	 */
	public static int appVersionCode = 162;
	
	/**
	 * Handle returned by ContentResolver.addStatusChangeListener in onResume, kept so onPause can
	 * remove that same listener; null while no listener is registered.
	 */
	private Object statusObserverHandle = null;
	/**
	 * Becomes true after the first checkAppVersionUpgrade of this instance, so countStartup runs
	 * at most once per activity instance, not on every resume.
	 */
	boolean startupChecked = false;
	/**
	 * Set when the sync menu item starts a sync and cleared by updateSyncStatus; subclasses read
	 * it through isManualSyncRunning.
	 */
	private boolean manualSyncRunning = false;
	/**
	 * Created in onCreate but registered only in onResume, and only when usesStartupScreen is true
	 * and a sync account is set.
	 */
	private SyncResultReceiver syncResultReceiver;
	private IntentFilter syncResultFilter;
	/**
	 * Built by setupMessageView and null until then, which is why showSyncMessage checks it before
	 * use.
	 */
	private MessageContainer messageManager = null;
	
	protected int selectedItem = -1;

	/** CONTENT VIEW METHODS **/

	View toolbarIndicatorView = null;

	/**
	 * Constructs the content of the main dashboard with the messages
	 */
	private void refreshMessageView(){
		// Only screens whose layout holds the welcome content container start the message queue.
		if (findViewById(R.id.startscreen_welcome_content) == null) return;
		// Setup dashboard message contents
		messageManager.start();
	}
	
	
	/**
	 * Shared by the refresh button and by the status box in its offline state; both open the info
	 * dialog.
	 */
	private final View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View pView) {
			InfoDialog2 dialog = new InfoDialog2();
			dialog.showInfoDialog(SyncAwareNotelistActivity.this);
		}
	};
	
	
	/**
	 * Reached from the status observer (on the UI thread) and from the receiver on a result of 0.
	 * The toolbar is cleared first, so only views that match the current logs come back. With
	 * network, an error log and a warning log can each add their own button. Every path that gets
	 * past the isFinishing check clears manualSyncRunning.
	 */
	private void updateSyncStatus(){
		if (isFinishing()) return;
		// Without a network connection only the toolbar is reset
		if (!isNetworkConnected()){
			resetToolbarViews();
			manualSyncRunning = false;
			return;
		}
		
		resetToolbarViews();
		if (SyncStatus.hasErrorLog(this)){
			addSyncErrorButton();
		} 
		if (SyncStatus.hasWarningLog(this)){
			showSyncSetupButton();
		}
		manualSyncRunning = false;
	}
	
	/**
	 * Removes each view this class added to the toolbar and forgets it, so the add methods inflate
	 * fresh views next time. Without a toolbar, the action bar drops its custom view and returns
	 * to title-only display.
	 */
	private void resetToolbarViews(){
		Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
		if(toolbar != null){
			toolbar.setTitle(R.string.app_name);
			if(refreshButtonView != null) {
				toolbar.removeView(refreshButtonView);
				refreshButtonView = null;
			}
			if(syncErrorButtonView != null) {
				toolbar.removeView(syncErrorButtonView);
				syncErrorButtonView = null;
			}
			if(toolbarIndicatorView != null) {
				toolbar.removeView(toolbarIndicatorView);
				toolbarIndicatorView = null;
			}
		} else {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setCustomView(null);
				// Within the mask CUSTOM|TITLE only TITLE is switched on, so the custom view is
				// hidden and the title shows.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
				actionBar.setTitle(getString(R.string.app_name));
			}
		}
		updateStatusMessage();
	}
	
	
	
	
	
	/**
	 * Used by the error button and by the red status box: a confirm dialog whose positive answer
	 * opens the sync error log screen.
	 */
	private final View.OnClickListener syncErrorClickListener = new View.OnClickListener() {
		public void onClick(View pView) {
			ConfirmDialog2 cd = new ConfirmDialog2();
			cd.setPositiveListener(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(SyncAwareNotelistActivity.this, SyncErrorLogActivity.class);
					startActivity(i);
					
				}
			});
			cd.showConfirmDialog(SyncAwareNotelistActivity.this);
			
		}
	};
	
	private final View.OnClickListener setupClickListener = new View.OnClickListener() {
		public void onClick(View pView) {
			new NoticeDialog().showNoticeDialog(SyncAwareNotelistActivity.this);
			
		}
	};
	
	/**
	 * Null means the view is not currently in the toolbar; the null checks in the add methods keep
	 * at most one of each kind.
	 */
	View syncErrorButtonView = null;
	View refreshButtonView = null;
	
	/**
	 * Returns whether this screen shows the sync status in its toolbar
	 */
	protected boolean usesStartupScreen() {
		// Subclasses return true to get the toolbar, observer and receiver handling in onResume.
		return false;
	}
	
	/**
	 * Returns whether a manual sync was started from this activity
	 */
	protected boolean isManualSyncRunning(){
		return manualSyncRunning;
	}
	
	/**
	 * Runs only from onResume on the configured startup screen. Example: a stored 100 against 162
	 * skips the <85 and <90 steps, runs the <106 and <111 steps if an account is set, and runs the
	 * <162 step. A stored 0 runs every step except the last one, which requires a value above 0.
	 */
	private void checkAppVersionUpgrade() {
		// "upgrade" to current app version, if it's a new version.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		int oldVersionCode = prefs.getInt("app_version", 0);
		
		if (oldVersionCode != appVersionCode){
			SharedPreferences.Editor editor = prefs.edit();
			try {
				if (oldVersionCode < 85){
					if (SyncStatus.hasErrorLog(this)){
						editor.putString("preference_google_drive_sync_error_log", "");
						editor.commit();
						updateStatusMessage();
						// A fresh editor after each commit, so later steps and the finally block
						// write through their own editor.
						editor = prefs.edit();
					}
				}
				if (oldVersionCode < 90){
					editor.putInt("promotion_message_status", 0);
					editor.commit();
					editor = prefs.edit();
				}
				
				if (oldVersionCode < 106){
					if (SyncStatus.isSyncAccountSet(this)){
						DriveSyncUtils.markSettingsSyncNeeded(this);
					}
				}
				if (oldVersionCode < 111){
					if (SyncStatus.isSyncAccountSet(this)){
						DriveSyncUtils.storeDummyVersionId(this);
					}
				}
				if (oldVersionCode > 0 && oldVersionCode < 162){
					NoteHelper.setHasOneReminderSet(this);
				}
			} finally {
				// Written in finally, so the version is stored even if a step throws and the steps
				// are not attempted again on the next start.
				editor.putInt("app_version", appVersionCode);
				editor.commit();
			}
			
		}
		// Messages start after the upgrade steps, so they read the updated preferences.
		refreshMessageView();

		if (!startupChecked){
			countStartup(prefs);
		}
		startupChecked = true;
	}
	
	/**
	 * Counts days with a start, not launches: today's start millis are stored, and a second call
	 * on the same day returns at once. The count stops at 23. On the 3rd through 9th counted days
	 * the rate-app status is set to 1, and on the 10th through 18th the sync-not-enabled status is
	 * set to 1. A status already at 2 is left as is.
	 */
	private void countStartup(SharedPreferences prefs){
		SharedPreferences.Editor editor;
		// The default of 0 never equals today's start, so the very first call always counts.
		long lastDayStarted = prefs.getLong("startup_count_last_date", 0);
		if (lastDayStarted == DateUtils.getTodayStartMillis()) 
			return;
		
		editor = prefs.edit();
		editor.putLong("startup_count_last_date", DateUtils.getTodayStartMillis());
		editor.apply();
		
		int overallStarts = prefs.getInt("startup_count", 0);
		// Once the count reaches 23 it stays there, which keeps it outside both message windows
		// below.
		if (overallStarts < 23){
			overallStarts += 1;
			editor = prefs.edit();
			editor.putInt("startup_count", overallStarts);
			editor.apply();
		}
		if (overallStarts == 1) {
			// touch the notes provider with a query that matches nothing
			Cursor c = getContentResolver().query(NoteUris.CONTENT_URI, null, "1=0", null, null);
			if (c != null) c.close();
			
			// The flag is set back to 0 after the dialog is shown, so the startup dialog appears
			// at most once.
			int showStartupScreenUpdateDialog = prefs.getInt("show_startup_screen_update_dialog", 0);
			if (showStartupScreenUpdateDialog == 1){
				StartupDialogHelper sdh = new StartupDialogHelper();
				sdh.showStartupDialog(this);
				editor = prefs.edit();
				editor.putInt("show_startup_screen_update_dialog", 0);
				editor.apply();
			}
			
		}
		

		if (overallStarts >= 3 && overallStarts <= 9){
			int ratingInt = prefs.getInt(RateAppMessage.statusKey, 0);
			// This runs on each counted day from the 3rd to the 9th, so a status other than 2 is
			// set back to 1 every time.
			if (ratingInt != 2){
				editor = prefs.edit();
				editor.putInt(RateAppMessage.statusKey, 1);
				editor.commit();
			}
		}
		
		if (overallStarts >= 10 && overallStarts <= 18){
			int syncNeeded = prefs.getInt(SyncNotEnabledMessage.statusKey, 0);
			if (syncNeeded != 2){
				editor = prefs.edit();
				editor.putInt(SyncNotEnabledMessage.statusKey, 1);
				editor.commit();
			}
		}
	}
	
	/**
	 * Builds the container on the welcome content layout and forwards each shown message to onOk.
	 * The six checks are queued in this order; messages start later through refreshMessageView.
	 */
	@Override
	protected void setupMessageView() {
		messageManager = new MessageContainer(this, (LinearLayout) findViewById(R.id.startscreen_welcome_content));
		messageManager.setListener(new MessageContainer.MessageListener() {
			@Override
			public void onMessageShown(BaseMessageView message) {
				SyncAwareNotelistActivity.this.onOk(message);
			}
			
		});
		messageManager.addPendingMessage(new AdsCheck());
		messageManager.addPendingMessage(new VersionCheck());
		messageManager.addPendingMessage(new SettingCheck());
		messageManager.addPendingMessage(new PromotionCheck());
		messageManager.addPendingMessage(new TrialCheck());
		messageManager.addPendingMessage(new LicenseCheck());
	}
	
	/**
	 * updatePurchaseState is empty here and meant for subclasses; updateUi is inherited.
	 */
	@Override
	public void onPurchasesUpdated() {
		updatePurchaseState();
		updateUi();
	}
	
	/**
	 * Called when a dashboard message has been shown
	 */
	protected void onOk(BaseMessageView message) {
	}
	
	protected void updatePurchaseState() {
	}
	
	private boolean wasAdsSettingsShown() {
		// False until the preference has been written.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_time_ads_settings_shown", false);
	}
	
	protected boolean shouldShowAdsSettings() {
		return wasAdsSettingsShown();
	}
	
	/**
	 * The title is cleared so the indicator takes its place. The toolbar path reuses an existing
	 * indicator, while the action-bar path inflates a new one on every call. The indicator stays
	 * until resetToolbarViews runs on the next status change or result.
	 */
	private void showSyncIndicator(){
		Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
		if(toolbar != null){
			toolbar.setTitle("");

			if(toolbarIndicatorView == null) {
				LayoutInflater inflater = (LayoutInflater) toolbar.getContext().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				toolbarIndicatorView = inflater.inflate(R.layout.listfragment_sync_indicator, null);
				toolbar.addView(toolbarIndicatorView);
			}
		} else {
			ActionBar actionBar = getSupportActionBar();

			actionBar.setTitle("");
			LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View actionBarView = inflater.inflate(R.layout.listfragment_sync_indicator, null);

			// TITLE is in the mask but not in the options, so the title is hidden and only the
			// custom view shows.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setCustomView(actionBarView);
		}
	}
	
	/**
	 * Adds the refresh button, which opens the info dialog.
	 */
	private void addRefreshButton(){
		Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
		if(toolbar != null){
			if(refreshButtonView == null) {
				LayoutInflater inflater = (LayoutInflater) toolbar.getContext().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				refreshButtonView = inflater.inflate(R.layout.listfragment_refresh_button, null);
				ImageButton refreshButton = refreshButtonView.findViewById(R.id.imagebutton);
				refreshButton.setOnClickListener(refreshClickListener);
				toolbar.addView(refreshButtonView);
			}
		} else {
			ActionBar actionBar = getSupportActionBar();

			LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View actionBarView = inflater.inflate(R.layout.listfragment_refresh_button, null);
			ImageButton refreshButton = actionBarView.findViewById(R.id.imagebutton);
			refreshButton.setOnClickListener(refreshClickListener);

			// Only CUSTOM is in the mask, so the title flag is left as it was.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(actionBarView);

		}
		updateStatusMessage();
	}
	
	/**
	 * The toolbar can hold the error and refresh buttons side by side. The action bar has a single
	 * custom view, so the later call replaces the earlier button.
	 */
	protected void addSyncErrorButton(){
		Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
		if(toolbar != null){
			if(syncErrorButtonView == null) {
				LayoutInflater inflater = (LayoutInflater) toolbar.getContext().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				syncErrorButtonView = inflater.inflate(R.layout.listfragment_sync_error_button, null);
				ImageButton refreshButton = syncErrorButtonView.findViewById(R.id.imagebutton);
				refreshButton.setOnClickListener(syncErrorClickListener);
				toolbar.addView(syncErrorButtonView);
			}
		} else {
			ActionBar actionBar = getSupportActionBar();

			LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View actionBarView = inflater.inflate(R.layout.listfragment_sync_error_button, null);
			ImageButton refreshButton = actionBarView.findViewById(R.id.imagebutton);
			refreshButton.setOnClickListener(syncErrorClickListener);

			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(actionBarView);

		}
		updateStatusMessage();
	}
        
    /**
     * The setup button is the refresh button.
     */
    protected void showSyncSetupButton(){
		addRefreshButton();    	
    }
        
	/**
	 * Screens without the status box (R.id.wrapper) skip this; the editor has an R.id.title of its
	 * own. The checks run in order: error log, warning log, no network, healthy.
	 * The first match sets the text, colours and click action.
	 */
	protected void updateStatusMessage(){
		// Show the sync state in the dashboard status box, if the screen has one
		TextView title = findViewById(R.id.title);
		TextView subtitle = findViewById(R.id.subtitle);
		RelativeLayout statusWrapper = findViewById(R.id.wrapper);

		if (title == null || statusWrapper == null) return;

		if (SyncStatus.isSyncAccountSet(this)){
			if (SyncStatus.hasErrorLog(this)){
				title.setText(getString(R.string.download_sync_failed));
				// Periods are stripped from the last-sync text before it is appended after the
				// label.
				subtitle.setText(getString(R.string.restore_check_logs) + "\n" + getString(R.string.setup_last_sync_completed) + " " + SyncStatus.getLastSuccessfulSyncText(this, true).replace(".", ""));
				statusWrapper.setBackgroundResource(R.drawable.dashboard_highlight_box_red);

				title.setTextColor(getResources().getColor(R.color.dashboard_light_foreground));
				subtitle.setTextColor(getResources().getColor(R.color.dashboard_light_foreground));

				statusWrapper.setOnClickListener(syncErrorClickListener);
			} else if (SyncStatus.hasWarningLog(this)){
				title.setText(getString(R.string.restore_setup_not_finished));
				subtitle.setText(getString(R.string.restore_refresh_setup) + "\n" + getString(R.string.setup_last_sync_completed) + " " + SyncStatus.getLastSuccessfulSyncText(this, true).replace(".", ""));
				statusWrapper.setBackgroundResource(R.drawable.dashboard_highlight_box_yellow);

				title.setTextColor(getResources().getColor(R.color.dashboard_yellow_foreground));
				subtitle.setTextColor(getResources().getColor(R.color.dashboard_yellow_foreground));

				statusWrapper.setOnClickListener(setupClickListener);
			} else if (!isNetworkConnected()){
				title.setText(SyncStatus.getSyncAccount(this));
				subtitle.setText(getString(R.string.download_no_network) + " " + SyncStatus.getLastSuccessfulSyncText(this, true).replace(".", ""));
				statusWrapper.setBackgroundResource(R.drawable.dashboard_highlight_box_yellow);

				title.setTextColor(getResources().getColor(R.color.dashboard_yellow_foreground));
				subtitle.setTextColor(getResources().getColor(R.color.dashboard_yellow_foreground));

				statusWrapper.setOnClickListener(refreshClickListener);
			} else {
				title.setText(SyncStatus.getSyncAccount(this));
				subtitle.setText(getString(R.string.dashboard_last_sync_completed) + " " + SyncStatus.getLastSuccessfulSyncText(this, true).replace(".", ""));
				statusWrapper.setBackgroundResource(R.drawable.dashboard_highlight_box);
				
				title.setTextColor(getResources().getColor(R.color.dashboard_light_foreground));
				subtitle.setTextColor(getResources().getColor(R.color.dashboard_light_foreground));

				// The healthy state clears the click action, so an action set by an earlier state
				// does not stay on the box.
				statusWrapper.setOnClickListener(null);
			}
		} else {
			// No sync account: a yellow "setup not finished" box that opens the sync setup screen
			// when tapped.
			title.setText(getString(R.string.restore_setup_not_finished));
			subtitle.setText(getString(R.string.dashboard_highlight_box_sync_not_set_up_subline));
			statusWrapper.setBackgroundResource(R.drawable.dashboard_highlight_box_yellow);

			title.setTextColor(getResources().getColor(R.color.dashboard_yellow_foreground));
			subtitle.setTextColor(getResources().getColor(R.color.dashboard_yellow_foreground));

			statusWrapper.setOnClickListener(new View.OnClickListener() {
				public void onClick(View pView) {
					Intent i = new Intent(SyncAwareNotelistActivity.this, SetupGoogleDriveSynchronizationActivity.class);
					startActivity(i);
				}
			});
		}
	}


	
	/** HELPER METHODS **/
	protected NotelistApplication getNotelistApplication(){
		 return (NotelistApplication) getApplication();
	}

	@Override
	protected CharSequence getTitleText() {
		return getString(R.string.app_name);
	}
	
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, which takes that
	 * result itself instead of handing it to super.
	 */
	private final int permissionRequestCode = 4;
	private final String[] notificationPermissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
	
	/**
	 * Acts only on API 33 and above, and only while POST_NOTIFICATIONS is not granted. If the
	 * system says a rationale should be shown, the rationale dialog appears only when
	 * requestOnlyIfNotDenied is true; otherwise the permission is requested directly.
	 */
	public void requestNotificationPermission(boolean requestOnlyIfNotDenied){

		if (Build.VERSION.SDK_INT >= 33){
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
					if (requestOnlyIfNotDenied) {
						PermissionRationaleDialog dialog = new PermissionRationaleDialog()
								.setPositiveListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
									}
								});
						dialog.show(this, "POST_NOTIFICATIONS");
					}
				} else {
					// You can directly ask for the permission.
					ActivityCompat.requestPermissions(
							this, notificationPermissions, permissionRequestCode);
				}

			}
		}
	}
	
	public boolean isWideLayout(){
		// Derived from resources: a dimension of 0 in the active resource set gives false, any
		// other value gives true.
		return getResources().getDimension(R.dimen.listfragment_main_content_padding) != 0;
	}
	
	public boolean isExtraWideLayout(){
		return getResources().getDimension(R.dimen.list_item_wide_padding_right) != 0;
	}
	
	
	/**
	 * A network that is still connecting counts as connected; a missing ConnectivityManager or no
	 * active network gives false.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;
	}
	
	/** ANDROID LIFECYLE METHODS **/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getNotelistApplication().initReminderAlarms();
	
		syncResultReceiver = new SyncResultReceiver();
		// Uses the same action that SyncResultReceiver checks for in onReceive.
		syncResultFilter = new IntentFilter("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_BROADCAST");
		
		if (this.getSupportActionBar() != null){
			this.getSupportActionBar().setElevation(0);
		}		
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters here as well as in onPause.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncResultReceiver);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// With an account: a toast when offline, otherwise the flag is set and a sync starts with
		// the indicator. Without an account: the setup screen opens. The item counts as handled in
		// every case.
		case R.id.menu_sync:
			if (SyncStatus.isSyncAccountSet(this)){
				if (!isNetworkConnected()){
					Toast.makeText(this, R.string.network_connection_required, Toast.LENGTH_SHORT).show();
				} else {
					manualSyncRunning = true;
					startManualSync(true);
				}
			} else {
				Intent i = new Intent(SyncAwareNotelistActivity.this, SetupGoogleDriveSynchronizationActivity.class);
				startActivity(i);
			}
			return true;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * An unexpired saved session means a sync is already running, so nothing is launched and no
	 * indicator is shown. When there is no session or it has expired, the background service is
	 * launched.
	 */
	private void startManualSync(boolean createSyncIndicator) {
		Log.i(TAG, "Starting manual sync.");

		SyncSession session = SyncSession.loadSession(this);

		if (session != null) {
			Log.d(TAG, "Sync session already running " + session.getSessionId());
			if (session.isExpired()) {
				Log.d(TAG, "Previous session " + session.getSessionId() + " expired");
			} else {
				return;
			}
		}

		Intent intent = new Intent(this, NotelistManualSyncBackgroundService.class);
		intent.setAction("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC");
		NotelistManualSyncBackgroundService.launchWork(this, intent);

		if (createSyncIndicator){
			showSyncIndicator();
		}
	}

	/** ACTIVITY STATE UPDATE METHODS **/
	
	@Override
	protected void onPause() {
		// The listener and receiver added in onResume are removed here, so sync callbacks do not
		// touch views while the screen is paused.
		Object handle = statusObserverHandle;
		if (handle != null) {
			ContentResolver.removeStatusChangeListener(handle);
			statusObserverHandle = null;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncResultReceiver);
		
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Check which request we're responding to
		switch (requestCode) {
			// The result of the request from requestNotificationPermission ends here with no
			// further action.
			case permissionRequestCode:
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// "1" (the default) makes HomeActivity the startup screen and "2" makes FolderListActivity
		// the startup screen. Any other value or screen hides the welcome content.
		String startupScreenSetting = PreferenceManager.getDefaultSharedPreferences(this).getString("STARTUP_SCREEN", "1");
		
		if ((startupScreenSetting.equals("1") && this instanceof HomeActivity)
			|| (startupScreenSetting.equals("2") && this instanceof FolderListActivity))
			checkAppVersionUpgrade();
		else {
			// hide the dashboard messages on screens that are not the startup screen
			View indicator = findViewById(R.id.startscreen_welcome_content);
			if (indicator != null)
				indicator.setVisibility(View.GONE);
		}
		
		if (usesStartupScreen()){
			resetToolbarViews();
			
			if (SyncStatus.isSyncAccountSet(this)){
				// Added again on each resume, since onPause removed both.
				statusObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
				LocalBroadcastManager.getInstance(this).registerReceiver(syncResultReceiver, syncResultFilter);
				// The else pairs with the error-log check, so both button calls happen only while
				// offline: the error button if an error log exists, otherwise the refresh button.
				if (!isNetworkConnected())
					if (SyncStatus.hasErrorLog(this)){
						addSyncErrorButton();
					} else {
						addRefreshButton();
					}

				Intent intent = getIntent();
				// if the sync is to be performed on startup
				if (intent.hasExtra("startsync")){
					// The extra is removed and the intent stored again, so a later resume with the
					// same intent does not start another sync.
					intent.removeExtra("startsync");
					setIntent(intent);
					if (isNetworkConnected())
						startManualSync(false);
				}
			}

		}
		// The status box is refreshed on every resume, whatever the startup-screen and toolbar
		// handling did.
		updateStatusMessage();
	}

	
	@Override
	public void onStatusChanged(int which) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				updateSyncStatus();
			}
		});
	}
	
	
	// BroadcastReceiver for the result broadcasts of a manual sync
	private class SyncResultReceiver extends BroadcastReceiver {
		/**
		 * Matches only the manual-sync result action, the same one used by syncResultFilter.
		 */
		private final IntentFilter resultFilter;

		private SyncResultReceiver() {
			resultFilter = new IntentFilter();
			resultFilter.addAction("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_BROADCAST");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (resultFilter.matchAction(action)) {
				if ("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_BROADCAST".equals(action)){
					if (intent.hasExtra("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_STATUS")){
						int result = intent.getIntExtra("com.beldetor.qnotelistfree.background.PERFORM_MANUAL_SYNC_STATUS", -1);
						// A status of 0 rebuilds the toolbar. Any result that carries the status
						// extra updates the dashboard messages; a broadcast without it is ignored.
						if (result == 0){
							updateSyncStatus();
						}
						showSyncMessage();
					}
				}
			}
		}
	}



	/**
	 * Attention messages are removed when there is no sync account or the sync is not stale;
	 * otherwise they stay.
	 */
	private void showSyncMessage() {
		if (messageManager == null) return;
		if (!SyncStatus.isSyncAccountSet(this) || !SyncStatus.isSyncStale(this)){
			messageManager.removeMessagesOfType(SyncAttentionMessage.class);
		}
	}

}
