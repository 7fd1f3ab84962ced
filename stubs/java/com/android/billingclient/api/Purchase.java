// Stand-in for the Google Play Billing Library (com.android.billingclient.api), not the real
// library: a plain local replacement holding only what the app uses. It answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** One bought SKU. */
public class Purchase {
    private final String orderId, sku, token;
    /** The SKU type, used by queryPurchases. */
    final String type;

    Purchase(String orderId, String sku, String type, String token) {
        this.orderId = orderId;
        this.sku = sku;
        this.type = type;
        this.token = token;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return token;
    }

    /** The answer of queryPurchases. */
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public @BillingClient.BillingResponse int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
