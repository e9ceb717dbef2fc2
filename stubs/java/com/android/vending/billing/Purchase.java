// Stand-in for Google Play billing's Purchase (obfuscated field names as the code reads them): one paid in-app item.
package com.android.vending.billing;

public class Purchase {
    public String a; // item type
    public String b; // order id
    public String c; // package name
    public String d; // sku
    public String h; // purchase token

    public Purchase(String orderId, String packageName, String sku, String token) {
        // Always in-app; the real Purchase reads these values from signed purchase JSON.
        a = "inapp";
        b = orderId;
        c = packageName;
        d = sku;
        h = token;
    }
}
