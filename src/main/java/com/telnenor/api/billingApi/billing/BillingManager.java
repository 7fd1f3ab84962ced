/*
 * Connects a billing client when built and, once setup succeeds, loads SKU details for the in-app
 * ids and then the subscription ids. It reports both lists and every owned purchase to the
 * PurchaseHelper. Store purchases return through onPurchasesUpdated and are matched against the
 * loaded SKU items. The inApps and subs lists are shared state that each SKU response refills.
 */
package com.telnenor.api.billingApi.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telnenor.api.PurchaseHelper;
import com.telnenor.api.classes.NewPurchase;
import com.telnenor.api.classes.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the billing service for an activity: connects, loads the SKU details of the in-app and
 * subscription lists, reports owned purchases, buys and consumes. Results reach the PurchaseHelper
 * and the BillingUpdatesListener on the main thread.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /** Raw billing events for the owner. */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, @BillingClient.BillingResponse int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final PurchaseHelper helper;
    private final BillingUpdatesListener listener;
    /** Kept as given; nothing is verified with it. */
    private final String licenseKey;
    /**
     * The SKU ids to request, held as passed; query sends them unchanged in each details request.
     */
    private final List<String> inAppIds, subIds;
    /**
     * Filled only by query: each details response clears the list before adding, so each holds the
     * last response's items and stays empty until then.
     */
    private final List<SkuItem> inApps = new ArrayList<>(), subs = new ArrayList<>();
    private final BillingClient billingClient;
    /** Result of the connection; SERVICE_DISCONNECTED until it is set up. */
    private int responseCode = BillingResponse.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, PurchaseHelper helper, BillingUpdatesListener listener, String licenseKey, List<String> inApps, List<String> subscriptions) {
        this.activity = activity;
        this.helper = helper;
        this.listener = listener;
        this.licenseKey = licenseKey;
        this.inAppIds = inApps;
        this.subIds = subscriptions;
        // Registering this object as listener is what routes purchase results to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int code) {
                Log.d(TAG, "onBillingSetupFinished: " + code);
                // Stored for any code, so getBillingClientResponseCode reports a failed setup too,
                // not just OK.
                responseCode = code;
                // On failure the helper hears false, the BillingUpdatesListener hears nothing and
                // no SKUs are loaded.
                if (code != BillingResponse.OK) {
                    BillingManager.this.helper.onBillingSync(false);
                    return;
                }
                BillingManager.this.listener.onBillingClientSetupFinished();
                querySkus();
            }

            @Override
            public void onBillingServiceDisconnected() {
                responseCode = BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }

    /** Loads in-app then subscription details, then reports both lists and the owned purchases. */
    private void querySkus() {
        // The subscription query starts from inside the in-app callback, so the two run one after
        // the other and the helper gets both lists in a single call.
        query(inAppIds, SkuType.INAPP, inApps, new Runnable() {
            public void run() {
                query(subIds, SkuType.SUBS, subs, new Runnable() {
                    public void run() {
                        helper.onBillingSync(inApps, subs);
                        // The lists go out before the sync flag, so the helper can read them when
                        // it sees true.
                        helper.onBillingSync(true);
                        List<NewPurchase> inventory = new ArrayList<>();
                        for (String type : new String[]{SkuType.INAPP, SkuType.SUBS}) {
                            Purchase.PurchasesResult result = billingClient.queryPurchases(type);
                            // A failed or empty query for one type adds nothing; the other type is
                            // still read, and onInventory is called even with an empty list.
                            if (result.getResponseCode() == BillingResponse.OK && result.getPurchasesList() != null)
                                for (Purchase purchase : result.getPurchasesList())
                                    inventory.add(toNewPurchase(purchase, type));
                        }
                        helper.onInventory(inventory);
                    }
                });
            }
        });
    }

    private void query(List<String> ids, String type, final List<SkuItem> into, final Runnable then) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int code, List<SkuDetails> details) {
                Log.d(TAG, "onSkuDetailsResponse: " + code);
                // Cleared even on an error code, and then runs regardless, so a failed in-app
                // query still lets the subscription query and the reports go ahead.
                into.clear();
                if (code == BillingResponse.OK && details != null)
                    for (SkuDetails d : details)
                        into.add(new SkuItem(d.getSku(), d.getType(), d.getTitle(), d.getPrice()));
                then.run();
            }
        });
    }

    /** Pairs a purchase with its SKU item; an id with no details gets a bare item. */
    private NewPurchase toNewPurchase(Purchase purchase, String type) {
        // The loop keeps going after a match, so with duplicate ids the last one wins. An
        // unmatched sku "gold" gets an item titled "gold" with the given type and an empty price.
        SkuItem item = null;
        for (SkuItem skuItem : getSkuItems())
            if (skuItem.getSkuId().equals(purchase.getSku()))
                item = skuItem;
        if (item == null)
            item = new SkuItem(purchase.getSku(), type, purchase.getSku(), "");
        return new NewPurchase(item, purchase.getOrderId(), purchase.getPurchaseToken());
    }

    /** Each completed purchase goes to onNewPurchase; a cancelled or failed flow is only logged. */
    @Override
    public void onPurchasesUpdated(int code, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + code);
        // A null list with an OK code also returns here, so the listener hears only of successful
        // results.
        if (code != BillingResponse.OK || purchases == null)
            return;
        for (Purchase purchase : purchases)
            helper.onNewPurchase(toNewPurchase(purchase, SkuType.INAPP));
        listener.onPurchasesUpdated(purchases);
    }

    public void initiatePurchaseFlow(String skuId, @BillingClient.SkuType String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build();
        // The returned code is not read; the outcome arrives later at onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, params);
    }

    /** Consumes the purchase so it can be bought again; onConsume follows only on success. */
    public void consume(final NewPurchase newPurchase) {
        billingClient.consumeAsync(newPurchase.getToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int code, String token) {
                if (code == BillingResponse.OK)
                    helper.onConsume(newPurchase);
                // Called for every response, failure codes included, after onConsume on success.
                helper.onConsumeFinished(token, code);
                // PurchaseActivity is both; it is told once.
                if (listener != helper)
                    listener.onConsumeFinished(token, code);
            }
        });
    }

    /** In-app and subscription items together. */
    public List<SkuItem> getSkuItems() {
        // A new list on each call, in-apps first; changing it leaves the stored lists alone,
        // though the SkuItem objects are shared.
        List<SkuItem> all = new ArrayList<>(inApps);
        all.addAll(subs);
        return all;
    }

    public List<SkuItem> getInApps() {
        return inApps;
    }

    public List<SkuItem> getSubs() {
        return subs;
    }

    public int getBillingClientResponseCode() {
        return responseCode;
    }
}
