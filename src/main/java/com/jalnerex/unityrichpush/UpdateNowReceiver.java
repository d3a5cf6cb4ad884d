/*
 * Handles a tap on an update notification: cancels it, opens the app's store listing and closes
 * the notification drawer. It reports a click to Google Analytics when a tracking ID is present.
 */
package com.jalnerex.unityrichpush;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UpdateNowReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent it) {

        // kill Notification if there is an NID
        int nID = it.getIntExtra("nID", -1);
        if (nID!=-1) {
            NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Passes the tag too, to match notifications posted with a tag; a null tag cancels one
            // posted by ID alone.
            nm.cancel(it.getStringExtra("tag"), nID);
        }

        // Kick off updater activity
        final String appPackageName = c.getPackageName();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        }

        // close notification drawer
        c.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // report to GA (if there is a trackingID)
        if (it.getStringExtra("trackingID")!=null)
            PNTrackingOnGAUtil.sendPNActionToGA(c, it.getStringExtra("gaPropertyID"), "clicked", it.getStringExtra("trackingID"));
    }
}
