/*
 * Caches the app's feature flags from the default preferences in one shared instance. loadState
 * copies ten purchase flags stored under the pro_state_ prefix, plus six flags and a promotion
 * code restored by synchronization. The is...Unlocked methods combine these. Saving a flag commits
 * it and reloads everything, so the cached fields follow the preferences. Values changed in
 * preferences by other code are seen only after refresh. A few methods read preferences directly
 * on each call instead of using the cache.
 */
package app.notes2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The purchased and unlocked features, kept in the default preferences. Nothing is purchased
 * until a purchase is saved; the settings restored by synchronization (the
 * "preference_sync_app_settings_*" keys) unlock the same features.
 */
public class ProState {

	/**
	 * Prefix of every key this class writes; the synchronization keys read in loadState have no
	 * prefix.
	 */
	private static final String PREFIX = "pro_state_";
	/**
	 * Created and loaded on the first getInstance call, then kept for the rest of the process.
	 */
	private static ProState instance = null;

	/**
	 * A promotion with its code; "" when no promotion was used.
	 */
	public static class Promotion {
		public String code = "";
	}

	private boolean donated;
	private boolean proSubscription;
	private boolean removeAdsUpgrade;
	private boolean markupUpgrade;
	private boolean widgetsUpgrade;
	private boolean calendarUpgrade;
	private boolean appLockUpgrade;
	private boolean allProFeaturesUpgrade;
	private boolean oldSubscriptionUpgrade;
	private boolean promotionAllProFeatures;
	/**
	 * Filled from the synchronization keys. They count toward the unlocked checks but never toward
	 * the is...Purchased ones.
	 */
	private boolean syncedAllPro;
	private boolean syncedRemoveAds;
	private boolean syncedMarkup;
	private boolean syncedWidgets;
	private boolean syncedAppLock;
	private boolean inviteWidgetsUnlocked;
	/**
	 * Read from pro_state_promotion_code, while promotion.code comes from the synchronization key;
	 * the two are kept apart.
	 */
	private String promotionCode = "";
	private Promotion promotion = new Promotion();

	/**
	 * synchronized so that two threads arriving first can't each create and load an instance.
	 * Later calls return the cached one without reloading.
	 */
	public static synchronized ProState getInstance(Context context) {
		if (instance == null) {
			instance = new ProState();
			instance.loadState(context);
		}
		return instance;
	}

	/**
	 * Each flag defaults to false and each code to "" when its key is missing, so a fresh install
	 * unlocks nothing. A new Promotion is made on every load, so an object taken earlier from
	 * getPromotion keeps its old code.
	 */
	public void loadState(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		donated = prefs.getBoolean(PREFIX + "donated", false);
		proSubscription = prefs.getBoolean(PREFIX + "pro_subscription", false);
		removeAdsUpgrade = prefs.getBoolean(PREFIX + "remove_ads_upgrade", false);
		markupUpgrade = prefs.getBoolean(PREFIX + "markup_upgrade", false);
		widgetsUpgrade = prefs.getBoolean(PREFIX + "widgets_upgrade", false);
		// calendarUpgrade and donated are loaded and saved but feed none of the unlocked checks
		// below.
		calendarUpgrade = prefs.getBoolean(PREFIX + "calendar_upgrade", false);
		appLockUpgrade = prefs.getBoolean(PREFIX + "app_lock_upgrade", false);
		allProFeaturesUpgrade = prefs.getBoolean(PREFIX + "all_pro_features_upgrade", false);
		oldSubscriptionUpgrade = prefs.getBoolean(PREFIX + "old_subscription_upgrade", false);
		promotionAllProFeatures = prefs.getBoolean(PREFIX + "promotion_all_pro_features", false);
		promotionCode = prefs.getString(PREFIX + "promotion_code", "");
		syncedAllPro = prefs.getBoolean("preference_sync_app_settings_has_all_pro_upgrade", false);
		syncedRemoveAds = prefs.getBoolean("preference_sync_app_settings_has_remove_ads_upgrade", false);
		syncedMarkup = prefs.getBoolean("preference_sync_app_settings_has_markup_upgrade", false);
		syncedWidgets = prefs.getBoolean("preference_sync_app_settings_has_widgets_upgrade", false);
		syncedAppLock = prefs.getBoolean("preference_sync_app_settings_has_app_lock_upgrade", false);
		inviteWidgetsUnlocked = prefs.getBoolean("preference_sync_app_settings_invite_widgets_unlocked", false);
		promotion = new Promotion();
		promotion.code = prefs.getString("preference_sync_app_settings_promotion_code", "");
	}

	public void refresh(Context context) {
		loadState(context);
	}

	/**
	 * commit finishes before returning, and the reload then makes every getter reflect the new
	 * value at once. key is the part after the prefix, for example "markup_upgrade" becomes
	 * pro_state_markup_upgrade.
	 */
	private void save(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(PREFIX + key, value);
		editor.commit();
		loadState(context);
	}

	/**
	 * Keeps synchronization available to users who had it before an update.
	 */
	public static void unlockSynchronization(Context context) {
		// Static, and writes only the preference. No field caches it, so isSynchronizationUnlocked
		// sees it on its next call.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(PREFIX + "synchronization_unlocked", true);
		editor.commit();
	}

	/**
	 * Reads preferences on every call and is true if either the stored flag or the synchronization
	 * key is set.
	 */
	public boolean isSynchronizationUnlocked(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREFIX + "synchronization_unlocked", false)
				|| prefs.getBoolean("preference_sync_app_settings_old_synchronization_unlocked", false);
	}

	public boolean isInviteWidgetsUnlocked(Context context) {
		// Reads pro_state_invite_widgets_unlocked on each call. This is a different key from the
		// synchronization one cached in inviteWidgetsUnlocked, which isWidgetsUnlocked uses.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFIX + "invite_widgets_unlocked", false);
	}

	public int getInviteCount(Context context) {
		// Returns 0 when nothing is stored; no method of this class writes this key.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFIX + "invite_count", 0);
	}

	public String getPromotionCode() {
		return promotionCode;
	}

	public Promotion getPromotion() {
		return promotion;
	}

	// purchases
	public boolean isDonated() { return donated; }
	public boolean isProSubscription() { return proSubscription; }
	public boolean isRemoveAdsUpgrade() { return removeAdsUpgrade; }
	public boolean isMarkupUpgrade() { return markupUpgrade; }
	public boolean isWidgetsUpgrade() { return widgetsUpgrade; }
	public boolean isCalendarUpgrade() { return calendarUpgrade; }
	public boolean isAppLockUpgrade() { return appLockUpgrade; }
	public boolean isAllProFeaturesUpgrade() { return allProFeaturesUpgrade; }
	public boolean isOldSubscriptionUpgrade() { return oldSubscriptionUpgrade; }
	public boolean isPromotionAllProFeatures() { return promotionAllProFeatures; }

	/**
	 * These aliases return the same fields as the getters above, under purchase-style names.
	 */
	public boolean isAllProPurchased() { return allProFeaturesUpgrade; }
	public boolean isPromotionAllProPurchased() { return promotionAllProFeatures; }
	public boolean isProUpgradePurchased() { return oldSubscriptionUpgrade; }
	public boolean isRemoveAdsPurchased() { return removeAdsUpgrade; }
	public boolean isMarkupPurchased() { return markupUpgrade; }
	public boolean isWidgetsPurchased() { return widgetsUpgrade; }
	public boolean isAppLockPurchased() { return appLockUpgrade; }

	/**
	 * The old paid subscription, which may be upgraded to all pro features.
	 */
	public boolean isPaidVersion() { return proSubscription; }

	/**
	 * True for the stored subscription flag or the synchronization all-pro key. isSyncPurchased
	 * and isAllProUnlocked build on it.
	 */
	public boolean isLegacyProActive() { return proSubscription || syncedAllPro; }

	public boolean isSyncPurchased() { return isLegacyProActive(); }

	// unlocked features
	public boolean isAllProUnlocked() {
		// Any of four sources unlocks everything: the all-pro purchase, the promotion, the
		// old-subscription upgrade or isLegacyProActive. For example, a device with only the
		// synced all-pro key gets true here, and so in every feature check below.
		return allProFeaturesUpgrade || promotionAllProFeatures || oldSubscriptionUpgrade || isLegacyProActive();
	}

	/**
	 * Three more names for isAllProUnlocked.
	 */
	public boolean isPro() { return isAllProUnlocked(); }
	public boolean isFullAccess() { return isAllProUnlocked(); }
	public boolean isPremium() { return isAllProUnlocked(); }

	public boolean isRemoveAdsIncluded() { return isAllProUnlocked(); }
	public boolean isRemoveAdsUnlocked() { return removeAdsUpgrade || syncedRemoveAds || isAllProUnlocked(); }
	public boolean isMarkupUnlocked() { return markupUpgrade || syncedMarkup || isAllProUnlocked(); }
	/**
	 * Widgets are the only feature that also unlocks through the invite flag restored by
	 * synchronization.
	 */
	public boolean isWidgetsUnlocked() { return widgetsUpgrade || syncedWidgets || inviteWidgetsUnlocked || isAllProUnlocked(); }
	public boolean isAppLockUnlocked() { return appLockUpgrade || syncedAppLock || isAllProUnlocked(); }

	/**
	 * Each setter commits one pro_state_ key and reloads. Saving false clears a purchase the same
	 * way.
	 */
	public void saveDonated(Context context, boolean value) { save(context, "donated", value); }
	public void saveProSubscription(Context context, boolean value) { save(context, "pro_subscription", value); }
	public void saveRemoveAdsUpgrade(Context context, boolean value) { save(context, "remove_ads_upgrade", value); }
	public void saveMarkupUpgrade(Context context, boolean value) { save(context, "markup_upgrade", value); }
	public void saveWidgetsUpgrade(Context context, boolean value) { save(context, "widgets_upgrade", value); }
	public void saveCalendarUpgrade(Context context, boolean value) { save(context, "calendar_upgrade", value); }
	public void saveAppLockUpgrade(Context context, boolean value) { save(context, "app_lock_upgrade", value); }
	public void saveAllProFeaturesUpgrade(Context context, boolean value) { save(context, "all_pro_features_upgrade", value); }
	public void saveOldSubscriptionUpgrade(Context context, boolean value) { save(context, "old_subscription_upgrade", value); }
	public void savePromotionAllProFeatures(Context context, boolean value) { save(context, "promotion_all_pro_features", value); }
}
