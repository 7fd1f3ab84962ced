package com.telnenor.api.classes;

/**
 * A completed or owned purchase: what was bought, its order id and the token that consumes it.
 */
public class NewPurchase {
    private final SkuItem skuItem;
    private final String orderId, token;

    public NewPurchase(SkuItem skuItem, String orderId, String token) {
        this.skuItem = skuItem;
        this.orderId = orderId;
        this.token = token;
    }

    public SkuItem getSkuItem() {
        return skuItem;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
