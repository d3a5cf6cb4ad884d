/*
 * Receives push messages and acts on direct, non-topic ones according to their category string. A
 * client_access_token message stores the token and its arrival time in the default shared
 * preferences. An open_store or open_webpage message posts a notification whose tap starts
 * NotificationActionService with an action extra, plus the page URL for the browser case. Each
 * notification kind uses one fixed id and request code (9001 store, 9002 webpage), so a newer
 * message of a kind replaces the shown one instead of stacking.
 */
package me.zalvenia.sdk.gcmregistration;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import me.zalvenia.sdk.R;
import me.zalvenia.sdk.internal.Constants;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The message text is only logged and may be null when the key is absent.
        String message = data.getString("message");
        Log.d(Constants.TAG, "From: " + from);
        Log.d(Constants.TAG, "Message: " + message);
        // Topic messages are ignored entirely, and only messages sent directly to this device are
        // dispatched.
        if (!from.startsWith("/topics/")) {
            // The empty default keeps matches from failing on a missing key, and an empty category
            // matches no branch, so nothing happens.
            String category = data.getString("category", "");
            Log.d(Constants.TAG, "category: "+category);
            // matches compares the whole string as a regex, and these patterns hold no
            // metacharacters, so each check acts as exact equality.
            if (category.matches("client_access_token")) {
                String accessToken = data.getString("accessToken");
                // If accessToken is absent, putString stores null, which SharedPreferences treats
                // as removing the key.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    sharedPreferences.edit().putString(Constants.ACCESS_TOKEN_FOR_BOBBLE_CREATION, accessToken).apply();
                    // The time is kept as a decimal string of epoch milliseconds, written in a
                    // second edit that is also applied asynchronously.
                    sharedPreferences.edit().putString(Constants.LAST_TIME_ACCESS_TOKEN_CREATED_FOR_BOBBLE, String.valueOf(System.currentTimeMillis())).apply();
            }
            else if (category.matches("open_store")) {
                // Failures while building or posting the notification are printed and swallowed,
                // so a malformed message does not stop the service.
                try {
                    String shortMessage = data.getString(Constants.SHORT_MESSAGE);
                    String longMessage = data.getString(Constants.LONG_MESSAGE);
                    createOpenStoreNotification(shortMessage, longMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            else if (category.matches("open_webpage")) {
                try {
                    String shortMessage = data.getString(Constants.SHORT_MESSAGE);
                    String longMessage = data.getString(Constants.LONG_MESSAGE);
                    String webUrl = data.getString(Constants.WEB_PAGE_URL);
                    createOpenBrowserNotification(shortMessage, longMessage,webUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Shows smallMessage when collapsed and longMessage when expanded, and auto-cancel removes the
     * notification once tapped.
     */
    private void createOpenStoreNotification(String smallMessage, String longMessage) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.bobble_notification);
        mBuilder.setContentTitle("Bobble");
        mBuilder.setContentText(smallMessage);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setColor(getResources().getColor(R.color.bobble_green));
        mBuilder.setAutoCancel(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(longMessage);
        mBuilder.setStyle(bigTextStyle);

        //explicit intent to the notification action service
        Intent intent = new Intent(this, NotificationActionService.class);
        // The action extra tells NotificationActionService which behaviour to run when the tap
        // starts it.
        intent.putExtra("action", Constants.OPEN_PLAY_STORE);
        //use PendingIntent to delay the call
        PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), 9001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);


        // Reusing id 9001 replaces any open-store notification still on screen.
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // the id allows you to update the notification later on.
        mNotificationManager.notify(9001, mBuilder.build());
    }

    /**
     * Mirrors the store notification but also forwards the URL to the tapped-through service.
     */
    private void createOpenBrowserNotification(String shortMessage, String longMessage,String url) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext());
        mBuilder.setSmallIcon(R.drawable.bobble_notification);
        mBuilder.setContentTitle("Bobble");
        mBuilder.setContentText(shortMessage);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setColor(getResources().getColor(R.color.bobble_green));
        mBuilder.setAutoCancel(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(longMessage);
        mBuilder.setStyle(bigTextStyle);

        //explicit intent to the notification action service
        Intent intent = new Intent(getApplicationContext(), NotificationActionService.class);
        intent.putExtra("action", Constants.OPEN_BROWSER);
        // The URL travels under the same key it arrived with in the message bundle.
        intent.putExtra(Constants.WEB_PAGE_URL,url);

        //use PendingIntent to delay the call
        PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), 9002, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);


        // Reusing id 9002 makes a newer webpage message replace the one on screen.
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // the id allows you to update the notification later on.
        mNotificationManager.notify(9002, mBuilder.build());
    }

}
