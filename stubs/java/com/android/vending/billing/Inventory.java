// Stand-in for Google Play billing's Inventory (obfuscated names as the code calls them): owned purchases and item details.
package com.android.vending.billing;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;
    private final Map<String, SkuDetails> details;

    Inventory(Map<String, Purchase> purchases, Map<String, SkuDetails> details) {
        this.purchases = purchases;
        this.details = details;
    }

    // getSkuDetails
    public SkuDetails a(String sku) {
        return details.get(sku);
    }

    // getPurchase
    public Purchase b(String sku) {
        return purchases.get(sku);
    }
}
