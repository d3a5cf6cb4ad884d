/*
 * Sends one Google Analytics event per call, through a new tracker for the given property ID, then
 * dispatches queued hits at once. The event has category "PN", the given action (delivered,
 * ignored or clicked in the callers) and the tracking ID as its label. The method always returns
 * 0.
 */
package com.jalnerex.unityrichpush;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PNTrackingOnGAUtil {

    public static int sendPNActionToGA(Context ctx, String gaProperty, String action, String label) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
        Tracker t = ga.newTracker(gaProperty);
        t.enableAdvertisingIdCollection(true);
        t.enableAutoActivityTracking(false);
        t.enableExceptionReporting(false);
        t.send(new HitBuilders.EventBuilder()
                        .setCategory("PN")
                        .setAction(action)
                        .setLabel(label)
                        .build()
        );
        ga.dispatchLocalHits();
        return 0;
    }
}
