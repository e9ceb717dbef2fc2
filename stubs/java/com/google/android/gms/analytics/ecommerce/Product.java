// Stand-in for Google Analytics' ecommerce Product: the product values of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> values = new HashMap<String, String>();

    public Product setId(String id) {
        values.put("id", id);
        return this;
    }

    public Product setName(String name) {
        values.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        values.put("ca", category);
        return this;
    }

    public Product setBrand(String brand) {
        values.put("br", brand);
        return this;
    }

    public Product setVariant(String variant) {
        values.put("va", variant);
        return this;
    }

    public Product setPrice(double price) {
        values.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        values.put("qt", String.valueOf(quantity));
        return this;
    }

    // The values as hit keys under the given prefix (e.g. "&pr1id"); used by HitBuilders.
    public Map<String, String> build(String prefix) {
        Map<String, String> hit = new HashMap<String, String>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            hit.put(prefix + e.getKey(), e.getValue());
        }
        return hit;
    }
}
