// Stand-in for Google Analytics' ecommerce ProductAction: the transaction values of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> values = new HashMap<String, String>();

    public ProductAction(String action) {
        values.put("&pa", action);
    }

    public ProductAction setTransactionId(String id) {
        values.put("&ti", id);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        values.put("&ta", affiliation);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        values.put("&tr", String.valueOf(revenue));
        return this;
    }

    // The values as hit keys; used by HitBuilders.
    public Map<String, String> build() {
        return new HashMap<String, String>(values);
    }
}
