// Stand-in for Google Analytics' Tracker: keeps the hits it sends, each with the values set on the tracker.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> values = new HashMap<String, String>();
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void setScreenName(String name) {
        set("&cd", name);
    }

    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Only keeps the merged hit in memory; the real Tracker queues it for dispatch to Google
     * Analytics.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(values);
        sent.putAll(hit);
        sentHits.add(sent);
    }

    // Sent hits, oldest first: "&t" hit type, "&cd" screen, "&ec"/"&ea" event, "&uid", "&cu", products...
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
