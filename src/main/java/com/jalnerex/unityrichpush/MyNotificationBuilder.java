/*
 * Builds notifications and schedules local ones. processBundle turns a bundle of strings into a
 * NotificationCompat builder and wires its content, action-button and dismiss intents. Both the
 * push listener and the local alarm receiver call it, then add a style and post the result.
 * scheduleNotification stores the same keys as extras on an alarm aimed at
 * LocalNotificationAlarmReceiver, so that receiver can rebuild the bundle, and
 * cancelScheduledNotification removes the alarm scheduled under the same idx.
 */
package com.jalnerex.unityrichpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalnerex.UnityPlayerNativeActivity;

import java.util.Calendar;

public class MyNotificationBuilder {

    private static final String TAG = "URP/NotifBuilder";

    /**
     * Looks the name up among the app's drawable resources, falling back to "small_icon" when the
     * bundle has no smallIcon; getIdentifier returns 0 for an unknown name.
     */
    private static int drawableWithName(Context c, String rn) {
        if (rn==null) rn = "small_icon"; // default
        return c.getResources().getIdentifier(rn, "drawable", c.getPackageName());
    }

    /**
     * Only builds the notification. The caller must set a style and post it with the same nID,
     * because the update and dismiss intents carry nID to cancel the right notification.
     */
    public static NotificationCompat.Builder processBundle(Context c, int nID, Bundle b) {

        // intents for button (need pendingIntent)
        
        Intent updateNotifIntent = new Intent("com.jalnerex.UpdateNowFromNotification");
        updateNotifIntent.putExtra("nID", nID);
        updateNotifIntent.putExtra("tag", b.getString("tag"));
        updateNotifIntent.putExtra("gaPropertyID", b.getString("gaPropertyID"));
        updateNotifIntent.putExtra("trackingID", b.getString("trackingID"));

        // The request code nID gives each notification a PendingIntent of its own, so its nID and
        // tracking extras are not replaced by a later notification's.
        PendingIntent updateNotifPendingIntent =
                PendingIntent.getBroadcast(c, nID, updateNotifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openAppIntent = new Intent(c, UnityPlayerNativeActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openAppIntent.putExtra("gaPropertyID", b.getString("gaPropertyID"));
        openAppIntent.putExtra("trackingID", b.getString("trackingID"));
        // Request code nID in the same way, so each notification opens the app with its own
        // tracking extras.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(c, nID, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // dismissing the notification reports it as ignored
        Intent ignoreNotifIntent = new Intent(c, NotificationIgnoreReceiver.class);
        ignoreNotifIntent.putExtra("nID", nID);
        ignoreNotifIntent.putExtra("gaPropertyID", b.getString("gaPropertyID"));
        ignoreNotifIntent.putExtra("trackingID", b.getString("trackingID"));
        // Reuses request code nID alongside the update broadcast; the two PendingIntents stay
        // distinct because their intents have different actions and targets.
        PendingIntent ignoreNotifPendingIntent =
                PendingIntent.getBroadcast(c, nID, ignoreNotifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build the notification
        NotificationCompat.Builder nb = new NotificationCompat.Builder(c)
                .setContentTitle(b.getString("title"))
                .setContentText(b.getString("subtitle"))
                .setTicker(b.getString("ticker"))
                .setSmallIcon(drawableWithName(c, b.getString("smallIcon")))
                .setDeleteIntent(ignoreNotifPendingIntent);

        // Only the exact string "haan" selects the update layout, where tapping the notification
        // and tapping its button both send the update broadcast; otherwise both open the Unity
        // activity.
        if ("haan".equals(b.getString("isUpdateNotification"))) {
            Log.d(TAG, "Keeping update button instead of play button");
            String buttonCopy = "Update Chhota Bheem Game";
            if (b.getString("buttonCopy")!=null)
                buttonCopy = b.getString("buttonCopy");
            // starts playstore on click
            nb = nb.setContentIntent(updateNotifPendingIntent)
                    .addAction(R.drawable.notif_go, buttonCopy, updateNotifPendingIntent);
        } else {
            String buttonCopy = "Play Chhota Bheem Game";
            if (b.getString("buttonCopy")!=null)
                buttonCopy = b.getString("buttonCopy");
            // open application on click
            nb = nb.setContentIntent(openAppPendingIntent)
                    .addAction(R.drawable.notif_go, buttonCopy, openAppPendingIntent);
        }

        return nb;
    }

    /**
     * idx is the alarm's request code: scheduling again with the same idx replaces the earlier
     * alarm and, through FLAG_UPDATE_CURRENT, its extras.
     */
    public static void scheduleNotification(Context ctx, int idx, int milliSeconds,
                                            String title, String subtitle, String ticker,
                                            String smallIcon, String imgFilePath,
                                            String buttonCopy, boolean isUpdateNotification,
                                            String trackingID, String gaPropertyID) {

        Calendar cal = Calendar.getInstance();
        // The fire time is now plus the delay, so 60000 ms fires one minute later; because the
        // delay is an int, it tops out near 24.8 days.
        cal.add(Calendar.MILLISECOND, milliSeconds);

        Intent intent = new Intent(ctx, LocalNotificationAlarmReceiver.class);

        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("ticker", ticker);

        intent.putExtra("smallIcon", smallIcon);

        // Null and empty strings count as absent here, so the receiver's trackingID check skips
        // reporting; gaPropertyID is only sent alongside a trackingID.
        if (trackingID!=null && trackingID.length()!=0) {
            intent.putExtra("trackingID", trackingID);
            intent.putExtra("gaPropertyID", gaPropertyID);
        }

        if (buttonCopy!=null && buttonCopy.length()!=0) {
            intent.putExtra("buttonCopy", buttonCopy);
        }

        if (isUpdateNotification)
            intent.putExtra("isUpdateNotification", "haan");

        if (imgFilePath!=null && imgFilePath.length()!=0)
            intent.putExtra("imageFilePath", imgFilePath);

        PendingIntent localNotifPendingIntent =
                PendingIntent.getBroadcast(ctx, idx, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), localNotifPendingIntent);

    }

    public static void cancelScheduledNotification(Context ctx, int idx) {

        // Matches scheduleNotification's target and request code idx; extras play no part in
        // matching PendingIntents, so none are needed here.
        Intent intent = new Intent(ctx, LocalNotificationAlarmReceiver.class);
        PendingIntent localNotifPendingIntent =
                PendingIntent.getBroadcast(ctx, idx, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(localNotifPendingIntent);

    }
}
