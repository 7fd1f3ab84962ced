/*
 * Callback contract for billing events: inventory loaded, purchase consumed, new purchase, sync
 * results or status, and consume completion with its token and result code.
 */
package com.telnenor.api;

import com.telnenor.api.classes.NewPurchase;
import com.telnenor.api.classes.SkuItem;

import java.util.List;

public interface PurchaseHelper {

    void onInventory(List<NewPurchase> purchases);

    void onConsume(NewPurchase purchase);

    void onNewPurchase(NewPurchase purchase);

    void onBillingSync(List<SkuItem> skuItems, List<SkuItem> subscriptionItems);

    void onBillingSync(boolean status);

    void onConsumeFinished(String token, int result);
}
