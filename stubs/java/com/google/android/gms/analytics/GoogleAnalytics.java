package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Services' GoogleAnalytics: its trackers queue their hits, and
 * dispatchLocalHits sends each queued hit to its property, which here means logging it under the
 * tag "GAv4".
 */
public class GoogleAnalytics {

  private static GoogleAnalytics instance;
  private final List<Tracker> trackers = new ArrayList<>();

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  public synchronized Tracker newTracker(String trackingId) {
    Tracker tracker = new Tracker(trackingId);
    trackers.add(tracker);
    return tracker;
  }

  public synchronized void dispatchLocalHits() {
    for (Tracker tracker : trackers) {
      tracker.dispatch();
    }
    // Their later hits never dispatch, unlike Play Services.
    trackers.clear();
  }
}
