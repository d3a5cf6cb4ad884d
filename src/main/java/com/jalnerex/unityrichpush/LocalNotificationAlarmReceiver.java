/*
 * Shows a locally scheduled notification when its alarm fires. scheduleNotification in
 * MyNotificationBuilder packs the content into the alarm intent's extras. onReceive reports
 * delivery to Google Analytics, takes a fresh ID from a static counter and lets processBundle
 * build the base notification. It then adds a big-picture style when an image path was given, or a
 * big-text style otherwise, and posts the result.
 */
package com.jalnerex.unityrichpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Date;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "URP/LocalNotifReceiver";

    // running notificationID
    private static int runningNotificationID = 100000000 + (int) (new Date().getTime()/10000); //count of notifications started with a large number

    public int getNextNotificationID() {
        runningNotificationID++;
        return runningNotificationID;
    }

    private void ReportDeliveryOfLocalNotification(Context c, Bundle b) {
        String trackingID = b.getString("trackingID");
        if (trackingID!=null) {
            PNTrackingOnGAUtil.sendPNActionToGA(c, b.getString("gaPropertyID"), "delivered", trackingID);
        }
    }

    @Override
    public void onReceive(Context c, Intent it) {
        Log.d(TAG, "onReceive called on local notification receiver");

        Bundle b = it.getExtras();

        // report to GA
        ReportDeliveryOfLocalNotification(c, b);

        int nID = getNextNotificationID();
        NotificationCompat.Builder nb = MyNotificationBuilder.processBundle(c, nID, b);

        // if expandable, use big style and show big copy
        if (b.containsKey("imageFilePath")) {
            String imgFilePath = b.getString("imageFilePath");
            Bitmap img = BitmapFactory.decodeFile(imgFilePath);
            nb.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(img)
                    .setSummaryText(b.getString("subtitle"))
                    .setBigContentTitle(b.getString("title")));
        } // else just show the content text
        else {
            nb.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(b.getString("subtitle"))
                    .setBigContentTitle(b.getString("title")));
        }

        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(nID, nb.build());
    }
}
