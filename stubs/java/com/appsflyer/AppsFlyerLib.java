// Stand-in for AppsFlyer's AppsFlyerLib: keeps the events, customer user id and currency it is given.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final List<String> events = new ArrayList<String>();
    private String customerUserId;
    private String currencyCode;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Only records the event, with its values sorted by key; AppsFlyer sends events to its
        // servers.
        events.add(eventName + " " + new TreeMap<String, Object>(eventValues));
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void setCurrencyCode(String code) {
        currencyCode = code;
    }

    // Tracked events, oldest first, e.g. "login_total {login_total=login_total}".
    public List<String> getEvents() {
        return events;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
