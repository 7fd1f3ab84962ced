package com.telnenor.api.classes;

/**
 * A product on sale (in-app or subscription) as the store describes it.
 */
public class SkuItem {
    private final String skuId, type, title, price;

    public SkuItem(String skuId, String type, String title, String price) {
        this.skuId = skuId;
        this.type = type;
        this.title = title;
        this.price = price;
    }

    public String getSkuId() {
        return skuId;
    }

    /** BillingClient.SkuType.INAPP or SUBS. */
    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The price formatted by the store. */
    public String getPrice() {
        return price;
    }
}
