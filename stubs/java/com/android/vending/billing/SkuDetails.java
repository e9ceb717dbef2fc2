// Stand-in for Google Play billing's item details (obfuscated field names as the code reads them): price text and currency.
package com.android.vending.billing;

public class SkuDetails {
    public String d; // price text, e.g. "NT$30"
    public String h; // currency code, e.g. "TWD"

    SkuDetails(String price, String currency) {
        // Built from two strings, not parsed JSON.
        d = price;
        h = currency;
    }
}
