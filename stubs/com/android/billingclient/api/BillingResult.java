// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing Library, not served by Maven Central).
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
