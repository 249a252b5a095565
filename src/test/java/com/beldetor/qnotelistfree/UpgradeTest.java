/*
 * Exercises the upgrade screen, purchases, the ad banner and the overview's messages against a
 * CheckFileServer that serves files from a temporary folder. A test writes its check files, starts
 * the server and stores its URL in the app's preferences before launching. Answers from background
 * checks are awaited with waitFor, which polls the main looper. tearDown clears the recorded
 * purchases and stops the server so that no state carries into the next test.
 */
package com.beldetor.qnotelistfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.beldetor.qnotelistfree.messages.PromotionMessage;
import com.beldetor.qnotelistfree.messages.RateAppMessage;
import com.beldetor.qnotelistfree.messages.UpgradeMessage;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.notes2.ProState;
import checkserver.CheckFileServer;

/** The upgrade screen, its purchases, the ad banner's gates and the overview's version message. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * TemporaryFolder gives each test its own root directory, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null in tests that never call checkServer, which is why tearDown checks it.
	 */
	private CheckFileServer server;

	@After
	public void tearDown() {
		BillingClient.clearTestPurchases();
		if (server != null) server.stop();
	}

	/** Serves the vendor's check files (path=content pairs) on this machine and points the app at them. */
	private void checkServer(String... files) throws Exception {
		// The arguments alternate between path and content, so an odd count throws on the missing
		// content. Parent folders are created first so that nested paths can be written.
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(folder.getRoot(), files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i + 1].getBytes());
		}
		server = new CheckFileServer(folder.getRoot(), 0);
		// commit is synchronous, so the URL is stored before the launch reads it.
		PreferenceManager.getDefaultSharedPreferences(AppStart.host()).edit()
				.putString("preference_check_server_url", server.getUrl()).commit();
	}

	/**
	 * Polls up to 100 times at 50 ms each, running main-looper work between sleeps. It returns
	 * silently when time runs out, so waitFor(() -> false) is a fixed wait of about five seconds
	 * that lets background answers arrive.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private Activity openUpgradeScreen() throws Exception {
		StartTest.returningUser("1");
		List<Activity> screens = AppStart.launch(null);
		Activity home = StartTest.last(screens);
		// Presses the drawer row at position 15 from the home screen.
		return AppStart.pressDrawerItem(screens, home, 15);
	}

	private static void pressBuy(Activity upgrade, int priceId) {
		// The buy button is found by its text inside the parent of the given price view, so the
		// button pressed is the one beside that price.
		ViewGroup row = (ViewGroup) upgrade.findViewById(priceId).getParent();
		AppStart.find(row, upgrade.getString(R.string.buy)).performClick();
	}

	@Test
	public void upgradeScreenShowsPricesAndABuyEndsUnpaid() throws Exception {
		// With subscription version 1 and promotion version 0, both the 1.49 and the 4.99 prices
		// must appear in the screen's description.
		checkServer("subscriptioninfo/notelistsubscriptonversion.ver", "1",
				"subscriptioninfo/notelistpromotionversion.ver", "0");
		Activity upgrade = openUpgradeScreen();
		assertTrue(upgrade instanceof ProSubscriptionActivity);
		assertTrue(AppStart.describe(upgrade).contains("[1.49 *]"));
		assertTrue(AppStart.describe(upgrade).contains("[4.99 *]"));
		// The app-lock buy opens a confirmation dialog whose positive button reads OK.
		pressBuy(upgrade, R.id.upgrade_price_app_lock);
		android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(upgrade.getString(R.string.ok), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.dismiss();

		// Buying markup with the server answering must, after five seconds, show no toast and
		// leave markup locked. The failure message is the text of any toast that did appear.
		pressBuy(upgrade, R.id.upgrade_price_markup);
		waitFor(() -> false);
		assertNull(ShadowToast.getTextOfLatestToast(), ShadowToast.getLatestToast());
		assertFalse(ProState.getInstance(upgrade).isMarkupUnlocked());
	}

	@Test
	public void promotionShowsTheRegularAndTheOfferPrice() throws Exception {
		// Promotion version 1 must make the screen show the regular 4.99 next to the offer price
		// 2.49.
		checkServer("subscriptioninfo/notelistsubscriptonversion.ver", "1",
				"subscriptioninfo/notelistpromotionversion.ver", "1");
		Activity upgrade = openUpgradeScreen();
		waitFor(() -> AppStart.describe(upgrade).contains("[2.49 *]"));
		assertTrue(AppStart.describe(upgrade), AppStart.describe(upgrade).contains("[4.99] [2.49 *]"));
	}

	@Test
	public void buyWithoutTheCheckServerTellsTheUser() throws Exception {
		// No check server is set, so the buy must end in a toast with
		// message_relevant_version_found.
		Activity upgrade = openUpgradeScreen();
		pressBuy(upgrade, R.id.upgrade_price_markup);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(upgrade.getString(R.string.message_relevant_version_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPurchaseUnlocksItsFeature() throws Exception {
		// After loadState, a recorded markup purchase unlocks markup but leaves widgets locked.
		BillingClient.recordTestPurchase("upgrade_markup");
		StartTest.returningUser("1");
		Activity home = StartTest.last(AppStart.launch(null));
		ProState state = ProState.getInstance(home);
		state.loadState(home);
		assertTrue(state.isMarkupUnlocked());
		assertFalse(state.isWidgetsUnlocked());
	}

	/**
	 * True only when some AdView child of the ad container is visible.
	 */
	private static boolean showsBanner(Activity home) {
		ViewGroup ads = home.findViewById(R.id.adView);
		for (int i = 0; i < ads.getChildCount(); i++) if (ads.getChildAt(i) instanceof AdView && ads.getChildAt(i).getVisibility() == View.VISIBLE) return true;
		return false;
	}

	@Test
	public void bannerWaitsForTheCountdownAndNeverShowsWithRemoveAds() throws Exception {
		StartTest.returningUser("1");
		// A returning user sees no banner at first. With app_startup_countdown set to 20, the next
		// launch shows it once it loads. After a remove-ads purchase, a launch shows none.
		assertFalse(showsBanner(StartTest.last(AppStart.launch(null))));

		PreferenceManager.getDefaultSharedPreferences(AppStart.host()).edit().putInt("app_startup_countdown", 20).commit();
		Activity h = StartTest.last(AppStart.launch(null));
		waitFor(() -> showsBanner(h));
		// The failure message adds the screen's description and the ad container's child count.
		assertTrue(AppStart.describe(h) + ((ViewGroup) h.findViewById(R.id.adView)).getChildCount(), showsBanner(h));

		BillingClient.recordTestPurchase("upgrade_remove_ads");
		assertFalse(showsBanner(StartTest.last(AppStart.launch(null))));
	}

	/** The overview's message of that class, shown or not (an empty overview covers its messages). */
	private static View message(Activity home, Class<?> type) {
		// Returns the first child of the welcome content that is an instance of the given class,
		// or null if there is none.
		ViewGroup messages = home.findViewById(R.id.startscreen_welcome_content);
		for (int i = 0; i < messages.getChildCount(); i++)
			if (type.isInstance(messages.getChildAt(i))) return messages.getChildAt(i);
		return null;
	}

	@Test
	public void newerVersionShowsTheUpgradeMessageUntilDismissed() throws Exception {
		// The server reports version 170. Discarding the message removes it and stores 170 under
		// UpgradeMessage.storedVersionKey, so the next launch shows none even after five seconds.
		checkServer("appstate/notelistupdateversion.info", "170");
		StartTest.returningUser("1");
		Activity home = StartTest.last(AppStart.launch(null));
		waitFor(() -> message(home, UpgradeMessage.class) != null);
		View shown = message(home, UpgradeMessage.class);
		assertNotNull(shown);

		shown.findViewById(R.id.discard_button).performClick();
		assertNull(message(home, UpgradeMessage.class));
		assertEquals(170, PreferenceManager.getDefaultSharedPreferences(home).getInt(UpgradeMessage.storedVersionKey, 0));
		Activity again = StartTest.last(AppStart.launch(null));
		waitFor(() -> false);
		assertNull(message(again, UpgradeMessage.class));
	}

	@Test
	public void rateAndPromotionMessagesFollowTheirChecks() throws Exception {
		checkServer("subscriptioninfo/notelistpromotionversion.ver", "1");
		// With startup_count 2 and promotion version 1, both the promotion and the rate messages
		// must appear. OK on the rate message starts the store page for the app's own package and
		// removes the message, both now and on later launches.
		StartTest.returningUser("1").edit().putInt("startup_count", 2).commit();
		Activity home = StartTest.last(AppStart.launch(null));
		waitFor(() -> message(home, PromotionMessage.class) != null);
		assertNotNull(message(home, PromotionMessage.class));
		View rate = message(home, RateAppMessage.class);
		assertNotNull(rate);

		rate.findViewById(R.id.ok_button).performClick();
		assertEquals("market://details?id=com.beldetor.qnotelistfree",
				shadowOf(home).getNextStartedActivity().getDataString());
		assertNull(message(home, RateAppMessage.class));
		assertNull(message(StartTest.last(AppStart.launch(null)), RateAppMessage.class));
	}

	@Test
	public void noAnswerLeavesTheOverviewAsItIs() throws Exception {
		// The server has no files, so after five seconds the overview must show no upgrade
		// message.
		checkServer();
		StartTest.returningUser("1");
		Activity home = StartTest.last(AppStart.launch(null));
		waitFor(() -> false);
		assertNull(message(home, UpgradeMessage.class));
	}
}
