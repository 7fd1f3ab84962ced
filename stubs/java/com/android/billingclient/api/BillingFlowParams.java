// Stand-in for the Google Play Billing Library (com.android.billingclient.api), not the real
// library: a plain local replacement holding only what the app uses. It answers unpaid.
package com.android.billingclient.api;

/** The SKU id and type to buy in a purchase flow. */
public class BillingFlowParams {
    String sku, type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(@BillingClient.SkuType String type) {
            params.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
