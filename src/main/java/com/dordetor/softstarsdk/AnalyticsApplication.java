/*
 * Holds a process-wide debug flag that screens read when they are constructed to choose test or
 * live servers. It also creates one analytics Tracker per game id on first request and hands back
 * the same Tracker afterwards.
 */
package com.dordetor.softstarsdk;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's Application: holds the debug switch (test or live servers) and one analytics tracker
 * per game id.
 */
public class AnalyticsApplication extends Application {

	/**
	 * Static, so it affects every screen built after setDebug; a screen that has already read it
	 * keeps its value.
	 */
	private static boolean debug = false;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static boolean isDebug() {
		return debug;
	}

	/**
	 * Synchronized, so two callers asking for the same id share one tracker. A new id creates its
	 * tracker and stores it on the first call.
	 */
	public synchronized Tracker getTracker(String gameId) {
		Tracker tracker = trackers.get(gameId);
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(gameId);
			trackers.put(gameId, tracker);
		}
		return tracker;
	}
}
