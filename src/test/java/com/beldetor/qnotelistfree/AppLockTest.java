/*
 * Drives the app through Robolectric from launch to check the app lock: setting and changing the
 * master password and PIN, the lock screen after the timeout, and which screens the Pro gate
 * allows. Helpers start the app with or without the test purchase and reach settings rows by
 * scrolling and pressing. They follow each newly started activity into the screens list and fake
 * elapsed time by moving AppLock's last unlock time back. The @After method gives each test a
 * clean purchase state.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import app.notes.PinFragment;
import app.notes2.AppLock;
import app.notes2.PasswordStore;

/** App lock from the app's start: master password, PIN, lock timeout and the lock screen, behind the Pro gate. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

	@After
	public void forgetPurchases() {
		// Purchases recorded by one test would otherwise pass the Pro gate in the next.
		BillingClient.clearTestPurchases();
	}

	/** A returning user; paid only by the test's own purchase. */
	static List<Activity> start(boolean paid) throws Exception {
		// The purchase is recorded before launch, so the app already sees it at start.
		if (paid) BillingClient.recordTestPurchase("upgrade_app_lock");
		StartTest.returningUser("1");
		return AppStart.launch(null);
	}

	/** Opens Settings from the drawer of the last screen still open. */
	static Activity settings(List<Activity> screens) throws Exception {
		Activity home = StartTest.last(screens);
		// Picks the last screen that is not finishing, falling back to StartTest.last when all of
		// them are.
		for (Activity screen : screens) if (!screen.isFinishing()) home = screen;
		return SettingsTest.drawer(screens, home, 8);
	}

	/** Scrolls the settings list to the row with this title and presses it. */
	static Activity pressRow(List<Activity> screens, Activity activity, int title) throws Exception {
		String text = activity.getString(title);
		RecyclerView list = activity.findViewById(R.id.recycler_view);
		// A large negative scroll brings the list to its top, so the search always starts from the
		// first row.
		list.scrollBy(0, -100000);
		View view = AppStart.find(list, text);
		// Makes up to ten half-screen scrolls; a title still not found returns null, which tests
		// use to assert that a row is hidden.
		for (int i = 0; view == null && i < 10; i++) {
			list.scrollBy(0, list.getHeight() / 2);
			view = AppStart.find(list, text);
		}
		if (view == null) return null;
		while (view.getParent() != list) view = (View) view.getParent();
		view.performClick();
		// Runs posted main-thread work, so any activity start is recorded before next looks for
		// it.
		ShadowLooper.idleMainLooper();
		return next(screens, activity);
	}

	static Activity next(List<Activity> screens, Activity activity) throws Exception {
		// Consumes the next started intent; without one, the current activity is returned.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null) return activity;
		// Builds the started class from the intent, takes it through setup and lets
		// AppStart.follow record it in screens.
		return AppStart.follow(screens, Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup());
	}

	static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	static Activity press(List<Activity> screens, Activity activity, int text) throws Exception {
		return AppStart.press(screens, activity, activity.getString(text));
	}

	static void pin(List<Activity> screens, Activity activity, String digits) throws Exception {
		for (char digit : digits.toCharArray()) AppStart.press(screens, activity, String.valueOf(digit));
	}

	static String message(Activity activity, int label) {
		return ((TextView) activity.findViewById(label)).getText().toString();
	}

	/**
	 * The user leaves the screen, the seconds pass and the user comes back; returns the screen then
	 * shown. Calendar reads the real clock, so the last unlock time moves back instead.
	 */
	static Activity leaveAndReturn(List<Activity> screens, Activity activity, int seconds) throws Exception {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		Field unlock = AppLock.class.getDeclaredField("lastUnlockTime");
		unlock.setAccessible(true);
		// Moving lastUnlockTime back by seconds*1000 ms, such as 61000 ms for 61, has the same
		// effect as that time passing; the field is read and written as a static Long.
		unlock.set(null, (Long) unlock.get(null) - seconds * 1000L);
		// Any lock screen is started on resume, so next returns it here.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		return next(screens, activity);
	}

	@Test
	public void unpaidEndsAtTheUpgradeHelp() throws Exception {
		List<Activity> screens = start(false);
		Activity settings = settings(screens);
		// Without Pro, the timeout row is not found at all.
		assertNull(pressRow(screens, settings, R.string.pref_app_lock_timeout));

		Activity master = pressRow(screens, settings, R.string.pref_set_master_password);
		// The master password screen opens and finishes at once, leaving the locked toast.
		assertTrue(master instanceof MasterPasswordPreferencesActivity && master.isFinishing());
		assertEquals(settings.getString(R.string.master_password_locked), ShadowToast.getTextOfLatestToast());

		int toasts = ShadowToast.shownToastCount();
		Activity shown = pressRow(screens, settings, R.string.pref_set_app_pin);
		assertTrue(shown instanceof ProSubscriptionActivity);
		// The PIN row opens the subscription screen and closes the screen before it, without
		// another toast.
		assertTrue(screens.get(screens.size() - 2).isFinishing());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void masterPasswordIsSetThenChangedWithTheOldOne() throws Exception {
		List<Activity> screens = start(true);
		Activity master = pressRow(screens, settings(screens), R.string.pref_set_master_password);
		// Setting the password needs it typed twice; changing it later also asks for the current
		// one.
		press(screens, master, R.string.master_password_set);
		type(master, R.id.password_field, "secret");
		type(master, R.id.confirmation_field, "secret");
		press(screens, master, R.string.ok);
		assertTrue(PasswordStore.checkMasterPassword(master, "secret"));

		press(screens, master, R.string.master_password_change);
		type(master, R.id.current_password_field, "secret");
		type(master, R.id.password_field, "other");
		type(master, R.id.confirmation_field, "other");
		press(screens, master, R.string.ok);
		assertTrue(PasswordStore.checkMasterPassword(master, "other"));
		// After the change, only the new password passes.
		assertFalse(PasswordStore.checkMasterPassword(master, "secret"));
	}

	@Test
	public void masterPasswordRefusesEmptyMismatchedAndWrongCurrent() throws Exception {
		List<Activity> screens = start(true);
		// Stores a master password first, so the change flow has a current password to check.
		PasswordStore.setMasterPassword(screens.get(0), "secret", "");
		Activity master = pressRow(screens, settings(screens), R.string.pref_set_master_password);
		press(screens, master, R.string.master_password_change);

		type(master, R.id.current_password_field, "wrong");
		type(master, R.id.password_field, "new");
		type(master, R.id.confirmation_field, "new");
		press(screens, master, R.string.ok);
		// Each refusal writes its error into the message under the field at fault.
		assertEquals(master.getString(R.string.password_visibility_toggle_error), message(master, R.id.current_password_message));

		type(master, R.id.current_password_field, "secret");
		type(master, R.id.password_field, "");
		press(screens, master, R.string.ok);
		assertEquals(master.getString(R.string.password_empty_error), message(master, R.id.password_message));

		type(master, R.id.password_field, "new");
		type(master, R.id.confirmation_field, "old");
		press(screens, master, R.string.ok);
		assertEquals(master.getString(R.string.password_mismatch_error), message(master, R.id.confirmation_message));
		// None of the three refused attempts changed the stored password.
		assertTrue(PasswordStore.checkMasterPassword(master, "secret"));
	}

	@Test
	public void pinIsSetAndChangedWithTheMasterPassword() throws Exception {
		List<Activity> screens = start(true);
		PasswordStore.setMasterPassword(screens.get(0), "secret", "");
		Activity lock = pressRow(screens, settings(screens), R.string.pref_set_app_pin);
		assertTrue(((AppLockPreferencesActivity) lock).getSupportFragmentManager().getFragments().get(0) instanceof PinFragment);

		type(lock, R.id.app_pin_password_field, "wrong");
		press(screens, lock, R.string.pin_set_button);
		// The master password must be right before a PIN can be entered.
		assertEquals(lock.getString(R.string.masterPassword_incorrect), message(lock, R.id.app_pin_password_field_error_label));

		type(lock, R.id.app_pin_password_field, "secret");
		press(screens, lock, R.string.pin_set_button);
		pin(screens, lock, "1234");
		pin(screens, lock, "4321");
		// Two different entries store nothing and ask for the new PIN again.
		assertFalse(AppLock.hasPassword(lock));
		assertEquals(lock.getString(R.string.pin_label_enter_new_pin_no_match), message(lock, R.id.pinMessage));
		pin(screens, lock, "1234");
		pin(screens, lock, "1234");
		// Matching entries store the PIN and confirm it with a toast.
		assertEquals(lock.getString(R.string.pin_set), ShadowToast.getTextOfLatestToast());
		assertTrue(AppLock.verifyPassword(lock, "1234"));

		type(lock, R.id.app_pin_password_field, "secret");
		// Changing the PIN also starts from the master password, then takes the new PIN twice.
		press(screens, lock, R.string.pin_change_button);
		pin(screens, lock, "5678");
		pin(screens, lock, "5678");
		assertTrue(AppLock.verifyPassword(lock, "5678"));
	}

	@Test
	public void lockScreenAfterTheTimeoutTakesOnlyTheRightPin() throws Exception {
		// A PIN stored before launch makes the launch end on the lock screen.
		AppLock.setPassword(AppStart.host(), "1234");
		List<Activity> screens = start(false);
		Activity lock = StartTest.last(screens);
		assertTrue(lock instanceof LockActivity);
		pin(screens, lock, "1234");
		assertTrue(lock.isFinishing());

		Activity home = screens.get(screens.size() - 2);
		// Being away for 30 seconds keeps the same screen; 61 seconds brings the lock back.
		assertEquals(home, leaveAndReturn(screens, home, 30));
		lock = leaveAndReturn(screens, home, 61);
		assertTrue(lock instanceof LockActivity);
		pin(screens, lock, "1111");
		// A wrong PIN keeps the lock screen open and shows the wrong-password message.
		assertFalse(lock.isFinishing());
		assertEquals(lock.getString(R.string.wrong_password), message(lock, R.id.pinMessage));
		pin(screens, lock, "1234");
		assertTrue(lock.isFinishing());
	}

	@Test
	@Config(shadows = DriveSyncTest.HostSyncStatus.class)
	public void syncAndExportScreensLockAfterTheTimeout() throws Exception {
		// The PIN, sync account and note are set up in the host context before launch;
		// DriveSyncTest.HostSyncStatus is installed as a shadow for the whole test.
		AppLock.setPassword(AppStart.host(), "1234");
		PreferenceManager.getDefaultSharedPreferences(AppStart.host()).edit()
				.putString("preference_google_drive_sync_account", "user@example.com").commit();
		SettingsTest.addNote(AppStart.host(), "Shopping");
		List<Activity> screens = start(false);
		pin(screens, StartTest.last(screens), "1234");
		// a sync fails while the overview is in the background
		PreferenceManager.getDefaultSharedPreferences(AppStart.host()).edit()
				.putString("preference_google_drive_sync_error_log", "sync failed").commit();
		// Zero seconds pauses and resumes without reaching the timeout, only so that the overview
		// picks up the new error log.
		Activity home = leaveAndReturn(screens, screens.get(screens.size() - 2), 0);
		// Tapping the wrapper view opens a confirmation whose positive button reads OK; pressing
		// it starts the log screen.
		home.findViewById(R.id.wrapper).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.ok), ((android.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).getText().toString());
		((android.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Activity log = next(screens, home);
		assertTrue(log instanceof SyncErrorLogActivity);
		// The log screen locks after the timeout like any other screen.
		assertTrue(leaveAndReturn(screens, log, 61) instanceof LockActivity);
		pin(screens, StartTest.last(screens), "1234");
		// Finishing the log screen makes settings() pick the overview again.
		log.finish();
		Activity settings = settings(screens);
		for (String key : new String[] {"preference_setup_synchronization", "preference_export_to_folder"}) {
			// The sync setup and export rows, opened by preference key, each lock after 61 seconds
			// away; the key labels any failing assertion.
			Activity lock = leaveAndReturn(screens, SettingsTest.tap(screens, settings, key), 61);
			assertTrue(key, lock instanceof LockActivity);
			pin(screens, lock, "1234");
		}
	}

	@Test
	public void lockTimeoutIsChosenInSettings() throws Exception {
		AppLock.setPassword(AppStart.host(), "1234");
		List<Activity> screens = start(true);
		Activity lock = StartTest.last(screens);
		pin(screens, lock, "1234");
		Activity settings = settings(screens);
		pressRow(screens, settings, R.string.pref_app_lock_timeout);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Picks the second choice, index 1, which the next assertion shows is stored as "300".
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("300", PreferenceManager.getDefaultSharedPreferences(settings).getString("preference_app_lock_timeout", ""));

		// "300" is read as seconds: 200 seconds away stays unlocked, while 301 locks.
		assertEquals(settings, leaveAndReturn(screens, settings, 200));
		assertTrue(leaveAndReturn(screens, settings, 301) instanceof LockActivity);
	}

	@Test
	public void forgottenPinIsRemovedWithTheMasterPasswordOnly() throws Exception {
		PasswordStore.setMasterPassword(AppStart.host(), "secret", "");
		AppLock.setPassword(AppStart.host(), "1234");
		List<Activity> screens = start(false);
		Activity lock = StartTest.last(screens);
		pin(screens, lock, "1111");
		// After one wrong PIN the forgot-PIN button is not offered yet; after a second wrong PIN
		// it is.
		assertNull(AppStart.find(lock.getWindow().getDecorView(), lock.getString(R.string.pin_forgot)));
		pin(screens, lock, "2222");
		Activity prefs = press(screens, lock, R.string.pin_forgot);
		assertTrue(prefs instanceof AppLockPreferencesActivity);

		type(prefs, R.id.app_pin_password_field, "1234");
		// The PIN itself does not remove the PIN; only the master password does.
		press(screens, prefs, R.string.pin_remove_button);
		assertTrue(AppLock.hasPassword(prefs));
		assertEquals(prefs.getString(R.string.masterPassword_incorrect), message(prefs, R.id.app_pin_password_field_error_label));
		type(prefs, R.id.app_pin_password_field, "secret");
		press(screens, prefs, R.string.pin_remove_button);
		assertFalse(AppLock.hasPassword(prefs));
		assertEquals(prefs.getString(R.string.pin_removed), ShadowToast.getTextOfLatestToast());

		prefs.finish();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(lock);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(lock);
		// With the PIN gone, the lock screen finishes itself on its next resume.
		assertTrue(lock.isFinishing());
	}

	@Test
	public void pinScreenNeedsAMasterPasswordAndProOrAPin() throws Exception {
		List<Activity> screens = start(true);
		Activity settings = settings(screens);
		Activity shown = pressRow(screens, settings, R.string.pref_set_app_pin);
		// With Pro but no master password, the PIN screen closes at once and asks for a master
		// password first.
		assertTrue(shown instanceof AppLockPreferencesActivity && shown.isFinishing());
		assertEquals(settings.getString(R.string.pref_applock_choose_master_pwd), ShadowToast.getTextOfLatestToast());

		// Clears the purchase for the second half, so only the stored master password and PIN can
		// open the screens.
		BillingClient.clearTestPurchases();
		PasswordStore.setMasterPassword(settings, "secret", "");
		AppLock.setPassword(settings, "1234");
		screens = start(false);
		pin(screens, StartTest.last(screens), "1234");
		settings = settings(screens);
		shown = pressRow(screens, settings, R.string.pref_set_app_pin);
		// Without Pro, an existing master password and PIN keep both settings screens open.
		assertTrue(shown instanceof AppLockPreferencesActivity && !shown.isFinishing());
		shown = pressRow(screens, settings, R.string.pref_set_master_password);
		assertTrue(shown instanceof MasterPasswordPreferencesActivity && !shown.isFinishing());
	}
}
