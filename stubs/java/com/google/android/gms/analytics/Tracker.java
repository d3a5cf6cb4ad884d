package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Services' analytics Tracker: it queues the hits sent to its property until
 * GoogleAnalytics dispatches them.
 */
public class Tracker {

  private final String trackingId;
  private final List<Map<String, String>> hits = new ArrayList<>();

  Tracker(String trackingId) {
    this.trackingId = trackingId;
  }

  /**
   * The stand-in collects no ids, activities or exceptions, so these settings change nothing.
   */
  public void enableAdvertisingIdCollection(boolean enabled) {
  }

  public void enableAutoActivityTracking(boolean enabled) {
  }

  public void enableExceptionReporting(boolean enabled) {
  }

  public synchronized void send(Map<String, String> params) {
    // Only queued until dispatchLocalHits; Play Services also dispatch periodically.
    hits.add(params);
  }

  synchronized void dispatch() {
    for (Map<String, String> hit : hits) {
      Log.i("GAv4", "Sent hit to " + trackingId + ": " + hit);
    }
    hits.clear();
  }
}
