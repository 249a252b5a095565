/*
 * Base activity that connects to the Play Billing client, loads details for a fixed set of
 * one-time products, reads which of them the user owns and mirrors each one into a ProState flag.
 * When a flag changes, it refreshes the home-screen widgets and the UI. Data flows from
 * startBillingConnection to queryProducts, then through the details hooks to queryInventory and
 * handlePurchases; new purchases reach handlePurchases through purchasesUpdatedListener. The
 * connection opens in onCreate and is rebuilt in onResume when dropped; onPause and onDestroy
 * close it, except onPause keeps it while a purchase flow is open. Each upgrade method starts one
 * VersionCheckTask whose listener launches the billing flow, and subclasses react through updateUi
 * and onPurchasesUpdated.
 */
package app.ui;

import app.ads.AdController;
import app.dialog.UpgradeDialog;
import app.legal.Eula;
import app.notes2.ActivityLauncher;
import app.notes2.ProState;
import app.notes2.VersionCheckTask;
import app.store.ProStatus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.beldetor.qnotelistfree.R;
import com.beldetor.qnotelistfree.widgets.Compact_Note_Widget_Provider;
import com.beldetor.qnotelistfree.widgets.Note_Widget_Provider;
import com.beldetor.qnotelistfree.widgets.Recent_Note_List_Widget_Provider;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity base class for a PurchaseActivity, abstract class
 *
 */
public abstract class PurchaseActivity extends ThemedActivity {

    /**
     * Null whenever no connection is held: onPause (unless a purchase flow is open), onDestroy and
     * the disconnect callback all clear it, and onResume uses null to decide between re-querying
     * and reconnecting.
     */
    private BillingClient billingClient;
    /**
     * Set by startBillingConnection only from whether the Play Store is installed, so it can be
     * true even when billing setup later fails.
     */
    private boolean playStoreAvailable = false;
    /**
     * Non-null while an upgrade task runs; every upgrade method returns early while it is set, so
     * at most one task exists at a time. The listener's onFinished, onPause and onDestroy clear
     * it.
     */
    private VersionCheckTask upgradeTask = null;
    /**
     * Each run of queryProducts fills only one of these two lists, depending on feature support;
     * queryInventory waits until at least one is non-null, and onProductReady checks the SKU list
     * first.
     */
    private List<ProductDetails> productDetailsList;
    private List<SkuDetails> skuDetailsList;
    boolean flag = false;
    /**
     * Set just before the billing flow launches, so the onPause that the flow causes keeps the
     * client connected to receive the result; onPause resets it, so only the first pause after a
     * launch is spared.
     */
    private boolean purchaseInFlight = false;

    // Callbacks for in-app purchase
    VersionCheckTask.VersionCheckListener upgradeListener = new VersionCheckTask.VersionCheckListener() {

        // Called with the product to buy once the task is done; builds the flow parameters from
        // the SKU list if the legacy query ran, else from the product details list, and returns
        // silently when neither has loaded yet.
        @Override
        public void onProductReady(String productId) {

            // A null client means the connection was dropped or never made, so the user gets a
            // toast saying the store could not be reached.
            if (billingClient != null) {
                try {
                    BillingFlowParams.Builder flowParamsBuilder =
                            BillingFlowParams.newBuilder();
                    if (skuDetailsList != null) {
                        SkuDetails skuDetails = findSkuDetails(productId);
                        flowParamsBuilder.setSkuDetails(skuDetails);
                    } else if (productDetailsList != null) {
                        ProductDetails productDetails = findProductDetails(productId);
                        flowParamsBuilder.setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()));
                    } else {
                        return;
                    }
                    BillingFlowParams flowParams = flowParamsBuilder.build();
                    // Must be set before the launch, because launching brings the store screen to
                    // the front and pauses this activity.
                    purchaseInFlight = true;
                    billingClient.launchBillingFlow(PurchaseActivity.this, flowParams);
                } catch (IllegalStateException e) {
                    // Errors while building or launching the flow are logged only; the user sees
                    // no message.
                    Log.w("NotelistIAB...Activity", "IllegalStateException in launchPurchaseFlow(): " + e.getMessage());
                }
            } else {
                onMessage(getString(R.string.str_iab_problem_contacting_play_store));
            }
        }

        @Override
        public void onMessage(String message) {
            Toast.makeText(PurchaseActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFinished() {
            // Frees the single-task slot so another upgrade can start.
            upgradeTask = null;
        }
    };

    /**
     * override method to allow updating your views/text etc after inapp purchase info has been updated
     */
    public void updateUi() {
    }

    /**
     * override method to react after the purchases have been handled
     */
    public void onPurchasesUpdated() {
    }

    /**
     * Asks for owned one-time purchases and hands the list to handlePurchases. It does nothing
     * until the client is ready and product details of either kind have loaded, so the first real
     * call comes from the details hooks and later ones come from onResume.
     */
    private void queryInventory() {

        if (billingClient == null || !billingClient.isReady()
                || (skuDetailsList == null && productDetailsList == null)) {
            return;
        }

        QueryPurchasesParams queryParams =
                QueryPurchasesParams
                        .newBuilder()
                        .setProductType("inapp")
                        .build();
        // The list is passed on whatever the response code is; handlePurchases treats it as the
        // full set of owned products.
        billingClient.queryPurchasesAsync(queryParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult responseCode
                    , List<Purchase> purchases) {
                // process returned purchase list
                handlePurchases(purchases);
            }
        });
    }

    /**
     * Requests details for six purchasable one-time products. It uses the product-details query
     * when the client reports the quoted feature as supported, and the older SKU-details query
     * otherwise. It runs only from a successful setup callback, so the client is connected here.
     * Keep the six IDs the same in both branches and in the handlePurchases switch.
     */
    private void queryProducts() {
        // "fff" is the product details feature
        if (billingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("upgrade_all_pro_features")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("upgrade_promotion_all_pro_features")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("upgrade_remove_ads")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("upgrade_markup")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("upgrade_widgets")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(APP_LOCK_UPGRADE)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull List<ProductDetails> productDetailsList) {

                            // Stored before the hook runs so that the null check in queryInventory
                            // passes.
                            PurchaseActivity.this.productDetailsList = productDetailsList;
                            onProductDetailsLoaded(productDetailsList);
                        }
                    }
            );
        } else {

            // Legacy fallback with the same six IDs as the product-details branch.
            List<String> skuList = new ArrayList<>();
            skuList.add("upgrade_all_pro_features");
            skuList.add("upgrade_promotion_all_pro_features");
            skuList.add("upgrade_remove_ads");
            skuList.add("upgrade_markup");
            skuList.add("upgrade_widgets");
            skuList.add(APP_LOCK_UPGRADE);

            List<String> subscriptionsSkuList = new ArrayList<>();

            //prepare list of products
            SkuDetailsParams getSkuDetailsRequestBuilder =
                    SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType("inapp")
                            .build();

            billingClient.querySkuDetailsAsync(getSkuDetailsRequestBuilder,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                                   List<SkuDetails> skuDetailsList) {
                            // Stored before the hook runs, and takes priority over product details
                            // in onProductReady.
                            PurchaseActivity.this.skuDetailsList = skuDetailsList;
                            onSkuDetailsLoaded(skuDetailsList);
                        }
                    }
            );
        }
    }

    /**
     * Sends a requery action to each of the three widget providers so home-screen widgets redraw
     * with the new unlock state; each broadcast gets a new Intent aimed at one provider.
     */
    private void sendWidgetUpdates() {
        Intent intent = new Intent(this, Note_Widget_Provider.class);
        intent.setAction(getString(R.string.widget_action_note_list_requery));
        this.sendBroadcast(intent);
        intent = new Intent(this, Compact_Note_Widget_Provider.class);
        intent.setAction(getString(R.string.widget_action_compact_note_list_requery));
        this.sendBroadcast(intent);
        intent = new Intent(this, Recent_Note_List_Widget_Provider.class);
        intent.setAction(getString(R.string.widget_action_recent_note_list_requery));
        this.sendBroadcast(intent);
    }

    /**
     * Acknowledges a completed purchase once; pending and already acknowledged purchases are
     * skipped. The callback ignores the result, so an unacknowledged purchase is seen again by the
     * next inventory pass and acknowledged then.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        });
            }

        }
    }

    /**
     * Linear search by product ID that returns null when the ID is not among the loaded details;
     * the caller must make sure productDetailsList is non-null.
     */
    private ProductDetails findProductDetails(String productId) {
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                return productDetails;
            }
        }
        return null;
    }

    /**
     * Same search over the legacy SKU list, matched on getSku.
     */
    private SkuDetails findSkuDetails(String productId) {
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(productId)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Hook run after SKU details arrive; the default reads owned purchases at once, so an override
     * that skips super stops the inventory from loading.
     */
    protected void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList) {
        queryInventory();
    }

    /**
     * Hook run after product details arrive; same rule about calling super as the SKU hook.
     */
    protected void onProductDetailsLoaded(List<ProductDetails> productDetailsList) {
        queryInventory();
    }

    /**
     * Each of these accessors reads one saved ProState flag and never queries the store, so they
     * reflect the last state that handlePurchases or loadState wrote.
     */
    public boolean isPromotionActive() {
        return getPrefs().isPro();
    }

    public boolean isAdsRemoved(){
        return getPrefs().isFullAccess();
    }

    public boolean isTrialActive(){
        return getPrefs().isAllProUnlocked();
    }

    public boolean isMarkupUpgraded() {
        return getPrefs().isMarkupUnlocked();
    }

    /**
     * True when the Play Store is installed, even if billing setup failed.
     */
    public boolean isBillingAvailable() {
        return playStoreAvailable;
    }

    public boolean hasAdsConsent() {
        return getPrefs().isRemoveAdsUnlocked();
    }

    public boolean isWidgetsUpgraded() {
        return getPrefs().isWidgetsUnlocked();
    }

    public boolean isSubscriptionActive() {
        return getPrefs().isLegacyProActive();
    }

    /**
     * Starts the upgrade task for the legacy-subscription product, or does nothing while another
     * task runs; each upgrade method below repeats this guard-then-execute shape with its own
     * product ID.
     */
    public void upgradeFromOldSubscription() {

        if (this.upgradeTask != null) {
            return;
        }
        this.upgradeTask = new VersionCheckTask(this, upgradeListener, OLD_SUBSCRIPTION_UPGRADE, null);
        this.upgradeTask.execute("");
    }

    public void showUpgradeHelp() {
        ActivityLauncher.openProSubscription(this);
    }

    public void upgradeAllProFeatures() {

        if (this.upgradeTask != null) {
            return;
        }
        // Passes both the regular and the promotion product ID; the other upgrade methods pass
        // null as the last argument.
        this.upgradeTask = new VersionCheckTask(this, upgradeListener, "upgrade_all_pro_features", "upgrade_promotion_all_pro_features");
        this.upgradeTask.execute("");
    }

    public void upgradeAppLock() {

        if (this.upgradeTask != null) {
            return;
        }
        this.upgradeTask = new VersionCheckTask(this, upgradeListener, APP_LOCK_UPGRADE, null);
        this.upgradeTask.execute("");
    }

    public void upgradeMarkup() {

        if (this.upgradeTask != null) {
            return;
        }
        this.upgradeTask = new VersionCheckTask(this, upgradeListener, "upgrade_markup", null);
        this.upgradeTask.execute("");
    }

    public void upgradeRemoveAds() {

        if (this.upgradeTask != null) {
            return;
        }
        this.upgradeTask = new VersionCheckTask(this, upgradeListener, "upgrade_remove_ads", null);
        this.upgradeTask.execute("");
    }

    public void upgradeWidgets() {

        if (this.upgradeTask != null) {
            return;
        }
        this.upgradeTask = new VersionCheckTask(this, upgradeListener, "upgrade_widgets", null);
        this.upgradeTask.execute("");
    }

    /**
     * getPrefs is called with its result unused, only to get the shared ProState instance before
     * billing starts. The licence dialog is shown after the connection begins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPrefs();

        // handle play store availability
        startBillingConnection();

        Eula eula = new Eula();
        // Show the eula if needed
        eula.show(this, 3, "https://app.example/eula/", "https://app.example/privacy-policy/");
    }

    /**
     * Fetches the ProState singleton for this context on every call; the activity keeps no copy.
     */
    protected ProState getPrefs() {
        return ProState.getInstance(this);
    }

    /**
     * Releases the ad banner, cancels any running task without interrupting it and ends the
     * billing connection before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        // Destroy the AdController
        if (adController != null) {
            adController.destroyBanner();
        }
        if (upgradeTask != null) {
            upgradeTask.cancel(false);
            upgradeTask = null;
        }
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }

    /**
     * The upgrade task is cancelled with interrupt. The billing client is closed unless a purchase
     * flow was just launched, because that flow pauses this activity and its result comes back
     * through purchasesUpdatedListener on this client. purchaseInFlight is cleared either way.
     */
    @Override
    protected void onPause() {
        // Pause the AdController.
        if (adController != null) {
            adController.pauseBanner();
        }
        if (upgradeTask != null) {
            upgradeTask.cancel(true);
            upgradeTask = null;
        }
        if (billingClient != null && !purchaseInFlight) {
            billingClient.endConnection();
            billingClient = null;
        }
        purchaseInFlight = false;
        super.onPause();
    }

    /**
     * Reloads ProState from storage and shows it before any store answer arrives. It then re-reads
     * purchases on a client still open from the in-flight case, or reconnects, which starts a
     * fresh product and inventory query.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPrefs().loadState(this);
        updateUi();
        // The upgrade dialog appears on every resume for as long as the legacy-subscription flag
        // is saved as true.
        if (getPrefs().isOldSubscriptionUpgrade()) {
            final UpgradeDialog upgradeDialog = new UpgradeDialog();
            upgradeDialog.show(this);
        }
        if (billingClient != null) {
            queryInventory();
        } else {
            startBillingConnection();
        }
    }

    /**
     * Without the Play Store, every purchase flag is cleared so no unlock remains, and the ads
     * consent flow runs at once. With it, a client is built only if none exists, so a call while
     * connected does nothing.
     */
    private void startBillingConnection() {
        if (!ProStatus.isPlayStoreInstalled(this)) {
            // Google Play is not installed
            Log.i("NotelistIAB...Activity", "Play store not found");
            getPrefs().saveDonated(this, false);
            getPrefs().saveProSubscription(this, false);
            getPrefs().saveRemoveAdsUpgrade(this, false);
            getPrefs().saveMarkupUpgrade(this, false);
            getPrefs().saveWidgetsUpgrade(this, false);
            getPrefs().saveCalendarUpgrade(this, false);
            getPrefs().saveAppLockUpgrade(this, false);
            getPrefs().saveAllProFeaturesUpgrade(this, false);
            getPrefs().saveOldSubscriptionUpgrade(this, false);
            getPrefs().savePromotionAllProFeatures(this, false);
            playStoreAvailable = false;
            showAdsConsentIfNeeded();
        } else {
            playStoreAvailable = true;
            if (billingClient == null) {
                // Pending purchases are enabled; handlePurchases and acknowledgePurchase ignore
                // them until they reach the PURCHASED state.
                billingClient = BillingClient.newBuilder(this)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Only a successful setup goes on to the product query;
                        // BILLING_UNAVAILABLE runs the ads consent flow, and other codes are
                        // ignored.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryProducts();
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                            showAdsConsentIfNeeded();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Dropping the client lets the next onResume build a new connection.
                        billingClient = null;
                    }
                });
            }
        }
    }

    /**
     * One-time flag in the default shared preferences; false when it was never written.
     */
    private boolean wasAdsSettingsShown() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        return settings.getBoolean("first_time_ads_settings_shown", false);
    }

    /**
     * Runs until the shown flag is set. If hasAdsConsent is true, the flag is set directly;
     * otherwise the flag is set only when the consent flow calls onComplete, so later calls try
     * again until that happens. Nothing runs while the activity is finishing.
     */
    private void showAdsConsentIfNeeded() {
        if (!isFinishing() && !wasAdsSettingsShown()) {
            if (hasAdsConsent()) {
                // Ads are removed, just mark the ad settings as shown
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                final SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("first_time_ads_settings_shown", true);
                editor.apply();
            } else {
                // Make an AdController if we don't have one
                if (adController == null) {
                    // Kept in the field so onPause and onDestroy can pause and destroy its banner.
                    adController = new AdController(false, false,
                            false,
                            null,
                            null,
                            "https://app.example/privacy-policy/");
                }

                // Mark the ad settings as shown once completed
                adController.showConsentIfRequired(this, new AdController.ShowCompleteListener() {
                    @Override
                    public void onComplete() {
                        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PurchaseActivity.this);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("first_time_ads_settings_shown", true);
                        editor.apply();
                    }
                });
            }
        }
    }

    /**
     * These IDs serve in the product queries and as switch case labels in handlePurchases, which
     * need compile-time constants.
     */
    private static final String OLD_SUBSCRIPTION_UPGRADE = "old_subscription_upgrade";
    private static final String APP_LOCK_UPGRADE = "upgrade_app_lock";
    /**
     * Receives purchase updates from the billing client
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Fires for purchases made through launchBillingFlow; a null list is ignored and the saved
        // flags stay as they are.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                               @Nullable List<Purchase> purchases) {
            if (purchases != null) {
                handlePurchases(purchases);
            }
        }
    };

    /**
     * AdController used for the ad settings screen.
     */
    private AdController adController = null;

    /**
     * Rebuilds every unlock flag from scratch: each starts false and becomes true only if a
     * PURCHASED purchase lists the matching ID. Each flag is saved only when it differs from
     * ProState. For example, a list holding one PURCHASED upgrade_markup purchase acknowledges it,
     * saves markupUpgrade as true and saves any other flag that was true as false.
     */
    private void handlePurchases(List<Purchase> purchases) {

        boolean proSubscription = false;
        boolean promotionAllProFeatures = false;
        boolean donated = false;
        boolean removeAdsUpgrade = false;
        boolean markupUpgrade = false;
        boolean widgetsUpgrade = false;
        boolean calendarUpgrade = false;
        boolean appLockUpgrade = false;
        boolean oldSubscriptionUpgrade = false;
        boolean allProFeaturesUpgrade = false;

        // Pending purchases are skipped, so they unlock nothing until they complete.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // One purchase can cover several products; each ID is matched on its own, and IDs
            // missing from the switch have no effect.
            for (String sku : purchase.getProducts()) {
                switch (sku) {
                    case "prosubscription12months":
                        proSubscription = true;
                        break;
                    case "donate":
                        acknowledgePurchase(purchase);
                        donated = true;
                        break;
                    case "upgrade_promotion_all_pro_features":
                        promotionAllProFeatures = true;
                        acknowledgePurchase(purchase);
                        break;
                    case "upgrade_remove_ads":
                        removeAdsUpgrade = true;
                        acknowledgePurchase(purchase);
                        break;
                    case "upgrade_markup":
                        markupUpgrade = true;
                        acknowledgePurchase(purchase);
                        break;
                    case "upgrade_widgets":
                        widgetsUpgrade = true;
                        acknowledgePurchase(purchase);
                        break;
                    case "upgrade_calendar":
                        calendarUpgrade = true;
                        acknowledgePurchase(purchase);
                        break;
                    case APP_LOCK_UPGRADE:
                        appLockUpgrade = true;
                        acknowledgePurchase(purchase);
                        break;
                    case OLD_SUBSCRIPTION_UPGRADE:
                        oldSubscriptionUpgrade = true;
                        acknowledgePurchase(purchase);
                        break;
                    case "upgrade_all_pro_features":
                        allProFeaturesUpgrade = true;
                        acknowledgePurchase(purchase);
                        break;
                }
            }
        }

        // Only changes to donated, pro subscription, widgets, all-pro, old-subscription and
        // promotion flags broadcast a widget requery; the remove-ads, markup, calendar and
        // app-lock changes refresh only the UI.
        if (getPrefs().isDonated() != donated) {
            getPrefs().saveDonated(this, donated);
            sendWidgetUpdates();
            updateUi();
        }
        if (getPrefs().isProSubscription() != proSubscription) {
            getPrefs().saveProSubscription(this, proSubscription);
            sendWidgetUpdates();
            updateUi();
        }

        if (getPrefs().isRemoveAdsUpgrade() != removeAdsUpgrade) {
            getPrefs().saveRemoveAdsUpgrade(this, removeAdsUpgrade);
            updateUi();
        }
        if (getPrefs().isMarkupUpgrade() != markupUpgrade) {
            getPrefs().saveMarkupUpgrade(this, markupUpgrade);
            updateUi();
        }
        if (getPrefs().isWidgetsUpgrade() != widgetsUpgrade) {
            getPrefs().saveWidgetsUpgrade(this, widgetsUpgrade);
            sendWidgetUpdates();
            updateUi();
        }
        if (getPrefs().isCalendarUpgrade() != calendarUpgrade) {
            getPrefs().saveCalendarUpgrade(this, calendarUpgrade);
            updateUi();
        }
        if (getPrefs().isAppLockUpgrade() != appLockUpgrade) {
            getPrefs().saveAppLockUpgrade(this, appLockUpgrade);
            updateUi();
        }
        if (getPrefs().isAllProFeaturesUpgrade() != allProFeaturesUpgrade) {
            getPrefs().saveAllProFeaturesUpgrade(this, allProFeaturesUpgrade);
            sendWidgetUpdates();
            updateUi();
        }
        if (getPrefs().isOldSubscriptionUpgrade() != oldSubscriptionUpgrade) {
            getPrefs().saveOldSubscriptionUpgrade(this, oldSubscriptionUpgrade);
            sendWidgetUpdates();
            updateUi();
        }
        if (getPrefs().isPromotionAllProFeatures() != promotionAllProFeatures) {
            getPrefs().savePromotionAllProFeatures(this, promotionAllProFeatures);
            sendWidgetUpdates();
            updateUi();
        }

        // Show the advert consent screen if needed
        showAdsConsentIfNeeded();
        // Runs after every pass, even when no flag changed, followed by the subclass hook, so
        // subclasses hear about each finished query.
        updateUi();
        onPurchasesUpdated();
        Log.d("NotelistIAB...Activity", "Initial inventory query finished");
    }
}
