package com.jalnerex.unityrichpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cancels the notification, closes the drawer and reports an "ignored" event.
 */
public class NotificationIgnoreReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent it) {

        // kill Notification if there is an NID
        int nID = it.getIntExtra("nID", -1);
        if (nID!=-1) {
            NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(nID);
        }

        // close notification drawer
        c.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // report to GA (if there is a trackingID)
        if (it.getStringExtra("trackingID")!=null)
            PNTrackingOnGAUtil.sendPNActionToGA(c, it.getStringExtra("gaPropertyID"), "ignored", it.getStringExtra("trackingID"));
    }
}
