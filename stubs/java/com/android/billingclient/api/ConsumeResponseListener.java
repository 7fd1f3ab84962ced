// Stand-in for the Google Play Billing Library (com.android.billingclient.api), not the real
// library: a plain local replacement holding only what the app uses. It answers unpaid.
package com.android.billingclient.api;

/** Receives the result of consuming a purchase. */
public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
