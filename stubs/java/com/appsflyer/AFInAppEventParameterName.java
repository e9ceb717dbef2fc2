// Stand-in for AppsFlyer's AFInAppEventParameterName: the event value keys the code uses.
package com.appsflyer;

public class AFInAppEventParameterName {
    /**
     * AppsFlyer's real keys carry an af_ prefix.
     */
    public static final String REVENUE = "revenue";
    public static final String CONTENT_TYPE = "content_type";
    public static final String CONTENT_ID = "content_id";
    public static final String CURRENCY = "currency";
}
