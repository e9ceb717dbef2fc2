// Stand-in for Firebase Analytics' FirebaseAnalytics: keeps the user id and the events it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {
    public static class Param {
        public static final String METHOD = "method";
    }

    public static class Event {
        public static final String SIGN_UP = "sign_up";
    }

    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<String>();
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    /**
     * Only records the event as a line here; the real call sends it to Firebase and also accepts a
     * null params, which throws here.
     */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<String, Object>();
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        events.add(name + " " + values);
    }

    public String getUserId() {
        return userId;
    }

    // Logged events, oldest first, e.g. "sign_up {method=Facebook}".
    public List<String> getEvents() {
        return events;
    }
}
