// Stand-in for AppsFlyer's AFInAppEventType: the event names the code uses.
package com.appsflyer;

public class AFInAppEventType {
    /**
     * AppsFlyer's real value is af_purchase.
     */
    public static final String PURCHASE = "purchase";
}
