// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library, not served by Maven Central).
// It connects at once, answers product and SKU details from its own product list, lists no purchases and never
// completes a purchase: every purchase flow ends user-cancelled. Only a test's own call to recordTestPurchase
// makes a purchase appear.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The products the app names, with the prices this stand-in reports. */
    static final Map<String, String> PRODUCTS = new LinkedHashMap<>();
    static {
        PRODUCTS.put("upgrade_all_pro_features", "4.99");
        PRODUCTS.put("upgrade_promotion_all_pro_features", "2.49");
        PRODUCTS.put("upgrade_remove_ads", "1.99");
        PRODUCTS.put("upgrade_markup", "1.49");
        PRODUCTS.put("upgrade_widgets", "1.49");
        PRODUCTS.put("upgrade_app_lock", "1.49");
        PRODUCTS.put("upgrade_calendar", "1.49");
        PRODUCTS.put("old_subscription_upgrade", "0.99");
        PRODUCTS.put("donate", "2.99");
        PRODUCTS.put("prosubscription12months", "9.99");
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();

    /** For tests only: records an owned purchase of productId, listed by later purchase queries. */
    public static synchronized void recordTestPurchase(String productId) {
        testPurchases.add(new Purchase(productId));
    }

    /** For tests only: forgets every recorded purchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Builds even with no listener or without enablePendingPurchases; the Play Billing
            // Library's build throws for either.
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return connected;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported supported, even before startConnection; the library answers
        // per device and reports a disconnected client as such.
        return new BillingResult(BillingResponseCode.OK);
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(testPurchases);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (PRODUCTS.containsKey(product.productId)) {
                details.add(new ProductDetails(product.productId, PRODUCTS.get(product.productId)));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (PRODUCTS.containsKey(sku)) {
                details.add(new SkuDetails(sku, PRODUCTS.get(sku)));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /** Opens no purchase screen: the flow ends as if the user cancelled it, with no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener != null) {
                    purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /** Answers on the main thread, as the real client does, and not after endConnection. */
    private void post(final Runnable answer) {
        // A call made before startConnection or after endConnection gets no answer at all; the
        // Play Billing Library answers such calls with SERVICE_DISCONNECTED.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    answer.run();
                }
            }
        });
    }
}
