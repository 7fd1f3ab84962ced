// Stand-in for the Google Play Billing Library (com.android.billingclient.api), not the real
// library: a plain local replacement holding only what the app uses. It answers unpaid.
package com.android.billingclient.api;

/** Told when the connection to the billing service is set up or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
