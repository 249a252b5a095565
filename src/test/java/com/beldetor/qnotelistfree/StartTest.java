/*
 * Checks what a launch from the launcher shows: the splash with its upgrade banner on first run,
 * the chosen startup screen for a returning user, every drawer entry, and the PIN lock.
 * returningUser seeds the default preferences of AppStart.host() so that a launch skips the
 * banner. The other test classes call it before they launch.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetor.qnotelistfree.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.notes.PinLockFragment;
import app.notes.UpgradeBannerFragment;
import app.notes2.AppLock;

/** The app's start from its launcher: the banner, the startup screens and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** A user who accepted the banner and first started the app three days ago. */
	static SharedPreferences returningUser(String startupScreen) {
		Context context = AppStart.host();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the launch that follows sees these values. The start
		// date is the current time minus 3 × 24 × 3600 × 1000 = 259,200,000 ms.
		prefs.edit().putBoolean("splashscreen_shown", true).putInt("eula", 3)
				.putLong("trial_first_start_date", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)
				.putString("preference_startup_screen", startupScreen).commit();
		return prefs;
	}

	static Activity last(List<Activity> screens) {
		return screens.get(screens.size() - 1);
	}

	@Test
	public void firstLaunchShowsBannerThenOverview() throws Exception {
		List<Activity> screens = AppStart.launch(null);
		Activity splash = last(screens);
		assertTrue(splash instanceof Splash_Activity);
		assertTrue(((Splash_Activity) splash).getSupportFragmentManager()
				.findFragmentById(R.id.main_layout) instanceof UpgradeBannerFragment);
		CharSequence welcome = ((TextView) splash.findViewById(R.id.upgrade_banner_info)).getText();
		// The banner's info text must carry exactly one link span.
		assertEquals(1, ((Spanned) welcome).getSpans(0, welcome.length(), URLSpan.class).length);

		// Pressing OK on the splash must lead to HomeActivity and leave eula at 3 and
		// splashscreen_shown true.
		Activity shown = AppStart.press(screens, splash, splash.getString(R.string.ok));
		assertTrue(shown instanceof HomeActivity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(shown);
		assertEquals(3, prefs.getInt("eula", 0));
		assertTrue(prefs.getBoolean("splashscreen_shown", false));
	}

	@Test
	public void laterLaunchOpensTheStartupScreen() throws Exception {
		// The values "1", "2" and "3" map to the home, folder list and calendar screens. Each
		// launch must yield exactly two screens, and the chosen value must also be stored under
		// STARTUP_SCREEN.
		String[] settings = {"1", "2", "3"};
		Class<?>[] screens = {HomeActivity.class, FolderListActivity.class, CalendarActivity.class};
		for (int i = 0; i < settings.length; i++) {
			returningUser(settings[i]);
			List<Activity> shown = AppStart.launch(null);
			assertEquals(2, shown.size());
			assertEquals(screens[i], last(shown).getClass());
			assertEquals(settings[i], PreferenceManager.getDefaultSharedPreferences(last(shown))
					.getString("STARTUP_SCREEN", ""));
		}
	}

	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		returningUser("1");
		List<Activity> screens = AppStart.launch(null);
		Activity home = last(screens);
		ListView drawer = home.findViewById(R.id.drawer_list);
		List<String> opened = new ArrayList<>();
		// Every drawer row is pressed from the home screen. A row that leaves home records the
		// class name plus the last path segment of the intent's data, and every expected entry
		// must be among those recorded.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Activity shown = AppStart.pressDrawerItem(screens, home, i);
			if (shown != home) {
				opened.add(shown.getClass().getSimpleName() + (shown.getIntent().getData() == null ? ""
						: " " + shown.getIntent().getData().getLastPathSegment()));
			}
		}
		for (String screen : new String[] {"NotelistActivity -5", "NotelistActivity -3", "CalendarActivity",
				"NotelistActivity -2", "NotelistActivity 1", "FolderListActivity", "AppPreferencesActivity",
				"AffiliatesAppsActivity", "ProSubscriptionActivity"}) {
			assertTrue(screen + " in " + opened, opened.contains(screen));
		}
	}

	@Test
	public void pinLocksBeforeTheFirstScreen() throws Exception {
		returningUser("1");
		// With a PIN set, the launch must end on LockActivity showing PinLockFragment, and
		// pressing back must not finish it.
		AppLock.setPassword(AppStart.host(), "1234");
		List<Activity> screens = AppStart.launch(null);
		Activity lock = last(screens);
		assertTrue(lock instanceof LockActivity);
		assertTrue(((LockActivity) lock).getSupportFragmentManager().getFragments().get(0) instanceof PinLockFragment);
		lock.onBackPressed();
		assertTrue(!lock.isFinishing());
	}
}
