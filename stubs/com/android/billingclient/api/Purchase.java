// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library, not served by Maven Central).
// Only BillingClient.recordTestPurchase creates one.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    boolean acknowledged = false;

    Purchase(String productId) {
        this.productId = productId;
    }

    /**
     * Always PURCHASED here, while a Play Billing purchase can also be pending.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return "test-token-" + productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
