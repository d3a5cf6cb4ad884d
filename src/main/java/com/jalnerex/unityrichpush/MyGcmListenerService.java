/*
 * Turns each incoming GCM push message into a posted notification. onMessageReceived reports
 * delivery to Google Analytics, takes an ID from a static counter and gets a base builder from
 * processBundle. When bigStyle is "haan" it adds a big-text style, or it downloads the bigPicture
 * URL on a background task and applies a big-picture style once the image arrives, falling back to
 * big text if the download fails. Every path ends in a notify call that includes the tag extra
 * when the message has one.
 */
package com.jalnerex.unityrichpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "URP/GCMListenerSvc";

    // running notificationID
    private static int runningNotificationID = (int) (new Date().getTime()/10000); //count of notifications started with a large number

    public int getNextNotificationID() {
        runningNotificationID++;
        return runningNotificationID;
    }

    /**
     * With a tag, the system identifies the notification by the tag and ID together, so a later
     * cancel must pass the same tag, as UpdateNowReceiver does.
     */
    private void ReallyPostNotification(String tag, int notificationID, Notification n) {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (tag!=null) {
            nm.notify(tag, notificationID, n);
        } else {
            nm.notify(notificationID, n);
        }
    }

    private void ReallyPostBigTextNotification(NotificationCompat.Builder nb, Bundle b, int notificationID) {
        nb.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(b.getString("bigText"))
                .setBigContentTitle(b.getString("bigTitle")));
        ReallyPostNotification(b.getString("tag"), notificationID, nb.build());
    }

    /**
     * Runs the image download off the main thread, and keeps the builder, bundle and ID so that
     * onPostExecute can finish the same notification later.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        NotificationCompat.Builder nb;
        Bundle b; int notificationID;

        public DownloadImageTask(NotificationCompat.Builder _nb, Bundle _b, int _notificationID) {
            this.nb = _nb;
            this.b = _b;
            this.notificationID = _notificationID;
        }

        /**
         * Only the first URL is read; any IOException is printed and yields null, which
         * onPostExecute treats as a failed download.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                Log.d(TAG, "Loading picture from " + urls[0]);
                URL bmpUrl = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) bmpUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream inp = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(inp);
                inp.close();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread after the download, and the bigText value becomes the picture's
         * summary line. A null bitmap, from a failed fetch or undecodable data, falls back to the
         * big-text form.
         */
        protected void onPostExecute(Bitmap bmp) {
            if (bmp != null) {
                nb.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp)
                        .setSummaryText(b.getString("bigText"))
                        .setBigContentTitle(b.getString("bigTitle")));
                ReallyPostNotification(b.getString("tag"), notificationID, nb.build());
            } else {
                ReallyPostBigTextNotification(nb, b, notificationID);
            }
        }
    }

    private void ReportDeliveryOfRemoteNotification(Context c, Bundle b) {
        String trackingID = b.getString("trackingID");
        if (trackingID!=null) {
            PNTrackingOnGAUtil.sendPNActionToGA(c, b.getString("gaPropertyID"), "delivered", trackingID);
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle b) {

        Log.d(TAG, "Received push notification");

        Context c = getApplicationContext();

        // report to GA
        ReportDeliveryOfRemoteNotification(c, b);

        int notificationID = getNextNotificationID();
        NotificationCompat.Builder nb = MyNotificationBuilder.processBundle(c, notificationID, b);

        // Any other value, or a missing key, posts the plain notification from processBundle
        // without a big style.
        if ("haan".equals(b.getString("bigStyle"))) {
            Log.d(TAG, "Building bigStyle notification");
            if (b.getString("bigPicture") == null) {
                Log.d(TAG, "No bigPicture defined. Building bigText notification");
                ReallyPostBigTextNotification(nb, b, notificationID);
            } else {
                Log.d(TAG, "Found bigPicture. Building bigPicture notification");
                new DownloadImageTask(nb, b, notificationID).execute(b.getString("bigPicture"));
            }
        } else {
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            String tag = b.getString("tag");
            if (tag!=null) {
                nm.notify(tag, notificationID, nb.build());
            } else {
                nm.notify(notificationID, nb.build());
            }
        }
    }
}
