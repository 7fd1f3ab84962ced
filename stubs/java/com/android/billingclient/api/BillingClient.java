// Stand-in for the Google Play Billing Library (com.android.billingclient.api), not the real
// library: a plain local replacement holding only what the app uses. It answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The billing service. Connection and SKU queries work; a launched purchase flow is cancelled and
 * nothing is owned, unless test code has set {@link #paid}. Results are posted to the main looper.
 */
public class BillingClient {

    /** Result codes of the billing service. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Kinds of SKU. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Test-only switch: when true, a launched flow completes with a purchase. The stand-in never
     * sets it.
     */
    public static boolean paid = false;
    /** Purchases owned by the account until consumed (kept across clients, like the store). */
    private static final List<Purchase> owned = new ArrayList<>();
    private static int orders = 0;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /** Answers details made from the requested ids: the id as title and a placeholder price. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (int i = 0; i < params.skus.size(); i++)
            details.add(new SkuDetails(params.skus.get(i), params.type, params.skus.get(i), (i + 1) + ".99 USD"));
        main.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /** Starts the flow; its end reaches the PurchasesUpdatedListener: cancelled unless paid. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        if (paid) {
            Purchase purchase = new Purchase("GPA.0000-" + (++orders), params.sku, params.type, UUID.randomUUID().toString());
            owned.add(purchase);
            bought.add(purchase);
        }
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(bought.isEmpty() ? BillingResponse.USER_CANCELED : BillingResponse.OK, bought.isEmpty() ? null : bought);
            }
        });
        return BillingResponse.OK;
    }

    /** The owned purchases of the given type (answered at once, as the real call is). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned)
            if (purchase.type.equals(skuType))
                list.add(purchase);
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        Purchase found = null;
        for (Purchase purchase : owned)
            if (purchase.getPurchaseToken().equals(purchaseToken))
                found = purchase;
        final int code = found != null && owned.remove(found) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        main.post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
