/*
 * Decides at launch whether to send the user straight into the app or to show the acceptance
 * screen first. onCreate reads the default preferences and applies one-time upgrade tweaks. It
 * then either probes the folder provider and forwards through openStartupScreen, or inflates the
 * splash layout and hosts UpgradeBannerFragment, whose action stores the acceptance flags and then
 * forwards. openStartupScreen locks the app when a password exists, prefers a "startup_screen"
 * intent extra over the saved setting, and records the chosen screen under "STARTUP_SCREEN".
 */
package com.beldetor.qnotelistfree;

import app.dialog.DatabaseErrorDialog;

import app.notes.IntroFragment;
import app.notes.UpgradeBannerFragment;

import app.notes2.AppLock;
import app.notes2.ActivityLauncher;
import app.notes2.ProState;

import contract.FolderUris;

import app.base.AppRestarter;

import trial.TrialHelper;

import app.ui.ThemedActivity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.beldetor.library.FileUtils;
import com.beldetor.library.FontHelper;

public class Splash_Activity extends ThemedActivity {

	/**
	 * Projection with only the row id; the probe query in onCreate needs no other columns.
	 */
	private static final String[] ID_PROJECTION= new String[]{
			BaseColumns._ID };
	private static final String[] ID_PROJECTION_ALT= new
			String[]{
			BaseColumns._ID };

	private IntroFragment dialogFragment = null;
	/**
	 * Font setting last applied by onResume; it starts empty, so a non-empty setting differs from
	 * it on the first resume and gets applied.
	 */
	private String currentFont = "";

	@Override
	protected void setupMessageView() {
		// NOOP
	}

	@Override
	protected CharSequence getTitleText()
	{
		return null;
	}

	protected void applyDefaultFont(View rootView) {
		FontHelper.applyTypeface(this, rootView, false);
	}

	/**
	 * Copies the database to a backup location and shows the result in a dialog
	 */
	private void showBackupDialog() {
		// Backs up the database file and shows the copy result's message and path, so the user
		// keeps a copy when the folder probe fails.
		FileUtils.CopyResult result = FileUtils
				.copyDatabase("qnotelistfree.db",
						"com.beldetor.qnotelistfree",
						"//Backup//beldetor.notelist");
		DatabaseErrorDialog dialog = new DatabaseErrorDialog();
		dialog.show(this, result.getMessage(), result.getPath());
		// Finishing on dismiss ends startup here, because no screen was opened after the failed
		// probe.
		dialog.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				finish();
			}
		});
	}

	private void showEulaDialog(boolean splashShown) {
		final boolean shouldAnimate = splashShown;

		UpgradeBannerFragment phead2Dialog = new UpgradeBannerFragment();
		phead2Dialog.setActionListener(new UpgradeBannerFragment.OnActionListener() {
			@Override
			public void onAction() {
				//Load state
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Splash_Activity.this);

				//Set EULA accepted
				SharedPreferences.Editor edit = prefs.edit();
				// These flags are what onCreate reads on the next launch; splashscreen_shown,
				// together with at least 3 trial days, lets later launches skip this screen.
				edit.putInt("eula", 3);
				edit.putBoolean("splashscreen_shown", true);
				edit.apply();

				// Both animation flags take splashShown, so a user who never saw the splash before
				// opens the next screen without the start animation.
				openStartupScreen(shouldAnimate, shouldAnimate);

				finish();
				// The transition is overridden after finish() so the leaving splash uses the fade
				// animations.
				overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fake_activity);
			}
		});

		// The fragment goes into R.id.main_layout, which exists only after
		// setContentView(R.layout.activity_splash2); onCreate calls that before this method.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_layout, phead2Dialog).commit();
	}

	private void saveStartupScreen(String startScreen) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("STARTUP_SCREEN", startScreen);
		// commit() writes synchronously, so the value is stored before the next screen is
		// launched.
		edit.commit();
	}

	/**
	 * startAnim and working are passed unchanged to every ActivityLauncher call.
	 */
	private void openStartupScreen(boolean startAnim, boolean working) {

		//Lock app
		if (AppLock.hasPassword(this)) {
			// The lock is set before any screen is launched, so the target screen opens locked.
			AppLock.lockNow(this);
		}

		//Check which screen was requested by the intent
		if (getIntent().hasExtra("startup_screen")) {
			// The intent extra overrides the user setting: "OVERVIEW" saves "1" and opens home,
			// and "CALENDAR" saves "3". Any other value falls through to the saved preference.
			if (getIntent().getStringExtra("startup_screen").equals("OVERVIEW")) {
				saveStartupScreen("1");
				ActivityLauncher.openHome(this, startAnim,
						working);
				return;
			} else if (getIntent().getStringExtra("startup_screen")
					.equals("CALENDAR")) {
				saveStartupScreen("3");
				ActivityLauncher.openCalendarWithOptions(this, true, startAnim,
						working);
				return;
			}
		}

		//Open screen depending on the user's setting
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Setting values map as follows: "2" opens the folder list, "3" opens the calendar, and
		// anything else, including the default "1", opens home.
		String startScreen = prefs.getString("preference_startup_screen", "1");

		saveStartupScreen(startScreen);

		//Reload and Open Screen
		ProState state = new ProState();
		state.loadState(this);
		if (startScreen.equals("2")) {
			ActivityLauncher.openFolderListWithOptions(this, true,
					startAnim, working);
			return;
		}
		if (startScreen.equals("3")) {
			ActivityLauncher.openCalendarWithOptions(this, true,
					startAnim, working);
			return;
		}
		ActivityLauncher.openHome(this, startAnim,
				working);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppRestarter.restart(this);

		//Set dark status bar
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		//Check App version
		int storedVersion = prefs.getInt("app_version", 0);
		int trialDays = TrialHelper.getTrialDays(prefs);

		//Upgrade
		if (storedVersion < SyncAwareNotelistActivity.appVersionCode && trialDays > 0) {
			ProState.unlockSynchronization(this);

			if (storedVersion < 119) {
				//Disable showing App Tips
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("preference_feature_discover_shown_compose_note", true);
				edit.putBoolean("preference_feature_discover_shown_save_note", true);
				edit.putBoolean("preference_feature_discover_shown_editor_set_category", true);
				edit.apply();
			}
		}

		//Check if EULA was accepted
		boolean splashShown = prefs.getBoolean("splashscreen_shown", false);

		// The fast path needs both acceptance and at least 3 trial days; for example, splashShown
		// true with trialDays 2 shows the splash again.
		if (splashShown && trialDays >= 3) {
			//Try to get the folder list
			try {
				// Only checks that the folder provider can be queried, and the cursor is closed
				// straight away. An SQLException leads to the backup dialog instead of forwarding.
				Cursor cursor = getContentResolver().query(FolderUris.CONTENT_URI, ID_PROJECTION, null, null, "title ASC LIMIT 1");
				if (cursor != null) {
					cursor.close();
				}
				openStartupScreen(true, true);
				// The splash is finished after forwarding, so Back does not return to it.
				finish();
			} catch (SQLException sqle) {
				showBackupDialog();
			}
		} else {
			//Set Layout
			setContentView(R.layout.activity_splash2);
			showEulaDialog(splashShown);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		//Apply default font
		String defaultFont = prefs.getString("preference_default_font", "light");
		// The typeface is reapplied only when the font setting changed since the last resume.
		if (!defaultFont.equals(currentFont)) {
			currentFont = defaultFont;
			applyDefaultFont((ViewGroup) getWindow()
					.getDecorView());
		}
	}
}
