/*
 * Drives the settings screen and its sub-screens from a real launch, tapping rows and dialogs and
 * then checking the screen that opens or the value that is stored. Each test starts from
 * settingsFromStart, which seeds a returning user, launches the app and taps the drawer's settings
 * entry. The list of screens is shared by all helpers and grows as they follow started intents, so
 * last(screens) is always the newest screen and screens.get(1) is the home screen reached after
 * the splash. The helpers tap, choose and clickRow all work the same way: clear the recorded
 * dialogs, click, run the queued main-looper work, then read the latest dialog or the next started
 * intent.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.beldetor.qnotelistfree.home.HomeActivity;
import com.beldetor.qnotelistfree.theme.SetAppColorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import app.list.ListItem;
import app.notes.DebugPreferenceFragment;
import app.theme.ThemeColors;
import contract.NoteUris;

/** Settings and its sub-screens, opened from the app's start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Test purchases are recorded on the BillingClient class itself, so without this a purchase
	 * recorded in one test would still unlock features in the next one.
	 */
	@After
	public void forgetPurchases() {
		BillingClient.clearTestPurchases();
	}

	static Activity last(List<Activity> screens) {
		return screens.get(screens.size() - 1);
	}

	/** Taps the drawer entry with the given id (8 settings, 9 more apps, 13 folder 1). */
	static Activity drawer(List<Activity> screens, Activity activity, int id) throws Exception {
		// Polls up to 100 times at 50 ms each, about five seconds, and runs main-looper tasks
		// between sleeps so that an adapter posted back from the background build is attached.
		ListView list = activity.findViewById(R.id.drawer_list);
		// the menu is built off the main thread
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Matches rows by item id. For id 13 the row's stable id must also be 1, which picks
		// folder 1 among rows sharing that id. A loop that finds no match falls through to the
		// assertion error.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ListItem item = (ListItem) list.getAdapter().getItem(i);
			if (item.getId() == id && (id != 13 || item.getStableId() == 1)) return AppStart.pressDrawerItem(screens, activity, i);
		}
		throw new AssertionError("no drawer item " + id);
	}

	/**
	 * Looks the key up in the PreferenceFragmentCompat held in R.id.fragment_container. The result
	 * is null when the key is absent, which the tests use to check that an entry is hidden.
	 */
	static Preference pref(Activity activity, String key) {
		return ((PreferenceFragmentCompat) ((AppCompatActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container)).findPreference(key);
	}

	/** Taps a preference's row and follows the screen it starts, if any. */
	static Activity tap(List<Activity> screens, Activity activity, String key) throws Exception {
		// Clearing the recorded dialogs first means that getLatestDialog afterwards can only
		// return a dialog opened by this tap.
		ShadowDialog.reset();
		pref(activity, key).performClick();
		// Runs the click's posted work so that any startActivity call is recorded before next
		// reads it.
		ShadowLooper.idleMainLooper();
		return next(screens, activity);
	}

	static Activity next(List<Activity> screens, Activity activity) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each started screen is followed
		// only once. Intents without an explicit component are not followed, and the current
		// screen is returned instead.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return activity;
		// Builds the named class with the same intent and takes it through setup before handing it
		// to AppStart.follow, which adds it to the screen list.
		return AppStart.follow(screens, Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup());
	}

	/** Taps a list preference and picks the entry with the given value in its dialog. */
	static void choose(Activity activity, String key, String value) {
		ShadowDialog.reset();
		pref(activity, key).performClick();
		ShadowLooper.idleMainLooper();
		// The list preference's dialog is the latest one. findIndexOfValue maps the value to the
		// position of its entry, so the value must be one of the preference's entry values.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int index = ((androidx.preference.ListPreference) pref(activity, key)).findIndexOfValue(value);
		// Clicks the laid-out row at that position, passing the position both as the position and
		// as the id.
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(index), index, index);
		// Lets work posted by the change, such as a restart prompt, run before the caller checks
		// for it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The startup screen "1" makes the launch land on the home screen, and drawer entry 8 then
	 * opens settings. The returned list therefore ends with the settings screen.
	 */
	static List<Activity> settingsFromStart() throws Exception {
		StartTest.returningUser("1");
		List<Activity> screens = AppStart.launch(null);
		drawer(screens, last(screens), 8);
		return screens;
	}

	/**
	 * Inserts a note straight through the content provider into folder 1, with priority and
	 * progress 0 and the current time as its edit date. The id is parsed from the last path
	 * segment of the URI that insert returns.
	 */
	static long addNote(Context context, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("textcontent", title);
		values.put("folder", 1);
		values.put("priority", 0);
		values.put("progress", 0);
		values.put("note_edited_dated", System.currentTimeMillis());
		return Long.parseLong(context.getContentResolver().insert(NoteUris.CONTENT_URI, values).getLastPathSegment());
	}

	/** Opens folder 1 from the drawer of the given screen and returns the row that shows the note. */
	static View noteRow(List<Activity> screens, Activity from, String title) throws Exception {
		// Folder 1 is opened afresh on every call, so the row reflects the current font and tap
		// settings. If the title is missing, the failure message describes the screen.
		Activity notelist = drawer(screens, from, 13);
		assertEquals("1", notelist.getIntent().getData().getLastPathSegment());
		View row = AppStart.find(notelist.getWindow().getDecorView(), title);
		assertNotNull(AppStart.describe(notelist), row);
		return row;
	}

	/**
	 * Clicks the row, then follows whatever screen that click started.
	 */
	static Activity tapRow(List<Activity> screens, View row) throws Exception {
		return next(screens, clickRow(row));
	}

	/**
	 * Climbs from the found view up to the direct child of the ListView, because
	 * getPositionForView and performItemClick need the row itself. It returns the list's context
	 * as the screen that recorded the start.
	 */
	static Activity clickRow(View row) {
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
		return (Activity) list.getContext();
	}

	@Test
	public void settingsEntriesOpenWhatTheyName() throws Exception {
		List<Activity> screens = settingsFromStart();
		Activity settings = last(screens);
		assertTrue(settings instanceof AppPreferencesActivity);
		// Pairs each preference key with the simple class name of the activity that its tap must
		// start.
		String[][] entries = {{"preference_sd_backup", "ManageBackupActivity"},
				{"preference_setup_synchronization", "SetupGoogleDriveSynchronizationActivity"},
				{"preference_set_app_pin", "AppLockPreferencesActivity"},
				{"preference_set_master_password", "MasterPasswordPreferencesActivity"},
				{"preference_export_to_folder", "ExportToFolderActivity"},
				{"preference_appearance", "AppPreferencesAppearanceActivity"},
				{"preference_behavior", "AppPreferencesBehaviorActivity"}};
		for (String[] entry : entries) {
			// The screen this tap opens lands at the index equal to the list size before the tap,
			// so the check reads the right screen even though earlier screens stay in the list.
			int shown = screens.size();
			tap(screens, settings, entry[0]);
			assertEquals(entry[0], entry[1], screens.get(shown).getClass().getSimpleName());
		}
		// From Android Q the import entry gives way to the export one.
		assertNull(pref(settings, "preference_import_folder"));

		// The changelog and credits rows open dialogs rather than screens. So tap returns the
		// settings screen itself, and the dialog's message must equal the string resource.
		String[][] dialogs = {{"preference_changelog", settings.getString(R.string.changelog_text)},
				{"preference_credits", settings.getString(R.string.credits_text)}};
		for (String[] dialog : dialogs) {
			assertEquals(settings, tap(screens, settings, dialog[0]));
			assertEquals(dialog[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// The credits row's title is the long app name.
		assertEquals(settings.getString(R.string.app_name_long), pref(settings, "preference_credits").getTitle());

		// The shortcut row asks for confirmation first. Confirming must pin exactly one shortcut,
		// and that shortcut's intent must insert a new note at the notes content URI.
		tap(screens, settings, "preference_shortcut_new_note");
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShortcutManager shortcuts = settings.getSystemService(ShortcutManager.class);
		assertEquals(1, shortcuts.getPinnedShortcuts().size());
		Intent shortcut = shortcuts.getPinnedShortcuts().get(0).getIntent();
		assertEquals(Intent.ACTION_INSERT, shortcut.getAction());
		assertEquals(NoteUris.CONTENT_URI, shortcut.getData());
	}

	@Test
	public void upgradeAndLockTimeoutFollowTheStoreAndPurchases() throws Exception {
		// Unpaid, the lock timeout is left out.
		Activity settings = last(settingsFromStart());
		assertNull(pref(settings, "preference_app_lock_timeout"));

		BillingClient.recordTestPurchase("upgrade_all_pro_features");
		// A fresh start is needed so that the recorded purchase is queried.
		List<Activity> screens = settingsFromStart();
		// The purchase query answers after the first settings screen; the next one shows it.
		settings = drawer(screens, screens.get(1), 8);
		// With the purchase, the subscription row is visible and the lock timeout entry exists,
		// and tapping the row opens ProSubscriptionActivity.
		assertTrue(pref(settings, "preference_pro_subscription").isVisible());
		assertNotNull(pref(settings, "preference_app_lock_timeout"));
		assertEquals(ProSubscriptionActivity.class, tap(screens, settings, "preference_pro_subscription").getClass());
	}

	@Test
	public void fontChoiceShowsOnTheNextScreen() throws Exception {
		List<Activity> screens = settingsFromStart();
		Activity settings = last(screens);
		addNote(settings, "Font note");
		// Keeps the row's typeface from before any change as the baseline. The found view is
		// expected to be the title's TextView.
		Typeface light = ((TextView) noteRow(screens, screens.get(1), "Font note")).getTypeface();

		Activity appearance = tap(screens, settings, "preference_appearance");
		// Picking "regular" must store that value under its key. Reopening folder 1 must then show
		// a typeface different from the baseline.
		choose(appearance, "preference_default_font", "regular");
		assertEquals("regular", PreferenceManager.getDefaultSharedPreferences(appearance).getString("preference_default_font", ""));
		assertNotEquals(light, ((TextView) noteRow(screens, screens.get(1), "Font note")).getTypeface());
	}

	@Test
	public void languageAndFontScaleApplyAfterTheRestart() throws Exception {
		List<Activity> screens = settingsFromStart();
		Activity appearance = tap(screens, last(screens), "preference_appearance");
		// A font scale of 1.3 must appear in the new home screen's configuration, within 0.001.
		Activity home = restartAfter(screens, appearance, "preference_font_scale", "1.3");
		assertEquals(1.3f, home.getResources().getConfiguration().fontScale, 0.001f);
		// Settings is reopened from the new home screen, because the old appearance screen
		// finished during the restart.
		appearance = tap(screens, drawer(screens, home, 8), "preference_appearance");
		home = restartAfter(screens, appearance, "preference_language", "en");
		assertEquals("en", home.getResources().getConfiguration().getLocales().get(0).toString());
	}

	/** Picks the value, confirms the restart and returns the first screen after it. */
	static Activity restartAfter(List<Activity> screens, Activity appearance, String key, String value) throws Exception {
		// Changing either value brings up a restart dialog, which is identified by its title
		// string.
		choose(appearance, key, value);
		AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(appearance.getString(R.string.app_settings_message_options_changed_title),
				((TextView) restart.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// Confirming must finish the appearance screen. next then follows the started intent, and
		// the list must end with a Splash_Activity followed by HomeActivity.
		restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(appearance.isFinishing());
		assertTrue(next(screens, appearance) instanceof HomeActivity);
		assertTrue(screens.get(screens.size() - 2) instanceof Splash_Activity);
		return last(screens);
	}

	@Test
	public void themeColourColoursTheNextScreens() throws Exception {
		List<Activity> screens = settingsFromStart();
		Activity settings = last(screens);
		// The settings toolbar colour from before the change is the baseline.
		int before = ((ColorDrawable) settings.findViewById(R.id.toolbar).getBackground()).getColor();
		Activity appearance = tap(screens, settings, "preference_appearance");
		Activity colours = tap(screens, appearance, "preference_theme_color");
		assertTrue(colours instanceof SetAppColorActivity);
		// Tapping the blue button stores the theme name "BLUE" at once, without any further looper
		// work.
		colours.findViewById(R.id.theme_button_blue).performClick();
		assertEquals("BLUE", ThemeColors.getThemeName(colours));

		// A new launch builds screens that read the stored theme. The toolbar must use the primary
		// colour and the status bar the accent colour.
		Activity home = last(AppStart.launch(null));
		int after = ThemeColors.getPrimaryColor(home);
		assertNotEquals(before, after);
		assertEquals(after, ((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor());
		assertEquals(ThemeColors.getAccentColor(home), home.getWindow().getStatusBarColor());
		// Settings reopened afterwards, and the sync and export screens it starts, must also use
		// the new colours.
		Activity again = drawer(screens, home, 8);
		assertEquals(after, ((ColorDrawable) again.findViewById(R.id.toolbar).getBackground()).getColor());
		for (String key : new String[] {"preference_setup_synchronization", "preference_export_to_folder"})
			assertEquals(key, ThemeColors.getAccentColor(home), tap(screens, again, key).getWindow().getStatusBarColor());
	}

	@Test
	public void startupScreenSettingChoosesTheFirstScreen() throws Exception {
		List<Activity> screens = settingsFromStart();
		Activity behaviour = tap(screens, last(screens), "preference_behavior");
		// The value "1" comes from returningUser. After that, "3" must make the next launch end on
		// CalendarActivity and "2" on FolderListActivity.
		assertEquals("1", ((androidx.preference.ListPreference) pref(behaviour, "preference_startup_screen")).getValue());
		choose(behaviour, "preference_startup_screen", "3");
		assertEquals(CalendarActivity.class, last(AppStart.launch(null)).getClass());
		choose(behaviour, "preference_startup_screen", "2");
		assertEquals(FolderListActivity.class, last(AppStart.launch(null)).getClass());
	}

	@Test
	public void tapBehaviourChoosesViewerOrEditor() throws Exception {
		List<Activity> screens = settingsFromStart();
		Activity settings = last(screens);
		addNote(settings, "Tap note");
		// Before any change, tapping the note opens ViewNoteActivity. "edit" must switch this to
		// EditNoteActivity, and "ask" must end on ViewNoteActivity.
		assertEquals(ViewNoteActivity.class, tapRow(screens, noteRow(screens, screens.get(1), "Tap note")).getClass());

		Activity behaviour = tap(screens, settings, "preference_behavior");
		choose(behaviour, "preference_tap_note_behavior", "edit");
		assertEquals(EditNoteActivity.class, tapRow(screens, noteRow(screens, screens.get(1), "Tap note")).getClass());
		choose(behaviour, "preference_tap_note_behavior", "ask");
		assertEquals(ViewNoteActivity.class, tapRow(screens, noteRow(screens, screens.get(1), "Tap note")).getClass());
	}

	@Test
	public void debugSettingsNeedASupportCode() throws Exception {
		List<Activity> screens = settingsFromStart();
		Activity behaviour = tap(screens, last(screens), "preference_behavior");
		// The loop treats a code as right when it starts with "DBG", so the first code must be
		// rejected and the second accepted.
		String[] codes = {"wrong", "DBG194SUPPORT"};
		for (String code : codes) {
			ShadowDialog.reset();
			// Each pass opens the debug screen anew, and that screen first shows a dialog with a
			// text field.
			Activity debug = tap(screens, behaviour, "preference_debug_settings");
			assertTrue(debug instanceof AppPreferencesDebugActivity);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			EditText input = findEditText(dialog.getWindow().getDecorView());
			input.setText(code);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			boolean right = code.startsWith("DBG");
			// A wrong code finishes the debug screen. A right one leaves it open with a
			// DebugPreferenceFragment in its container.
			assertEquals(!right, debug.isFinishing());
			assertEquals(right, ((AppCompatActivity) debug).getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container) instanceof DebugPreferenceFragment);
		}
	}

	/**
	 * Searches depth-first and returns the first EditText in child order, or null when the tree
	 * has none.
	 */
	static EditText findEditText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void moreAppsOpensTheStoreOrTheWebPage() throws Exception {
		StartTest.returningUser("1");
		List<Activity> screens = AppStart.launch(null);
		Activity more = drawer(screens, last(screens), 9);
		assertTrue(more instanceof AffiliatesAppsActivity);
		// Opening the screen stores more_apps_shown as true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(more).getBoolean("more_apps_shown", false));
		// The first title and package are taken from parallel resource arrays, and a row showing
		// that title must exist.
		String title = more.getResources().getStringArray(R.array.more_apps_titles)[0];
		String pkg = more.getResources().getStringArray(R.array.more_apps_packages)[0];
		View row = AppStart.find(more.getWindow().getDecorView(), title);
		assertNotNull(AppStart.describe(more), row);

		// With activity checks off, the row's tap records a store intent for that package.
		clickRow(row);
		assertEquals("market://details?id=" + pkg, shadowOf(more).getNextStartedActivity().getDataString());
		// Without a store app the web page opens in the browser.
		shadowOf(more.getApplication()).checkActivities(true);
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(more.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
				android.net.Uri.parse(more.getString(R.string.store_web_url, pkg))), browser);
		clickRow(row);
		Intent web = shadowOf(more.getApplication()).getNextStartedActivity();
		assertEquals(more.getString(R.string.store_web_url, pkg), web == null ? null : web.getDataString());

		// Leaving before the list has loaded.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		Robolectric.buildActivity(AffiliatesAppsActivity.class).setup().pause().stop().destroy();
		loads.runAll();
		ShadowLooper.idleMainLooper();
	}
}
