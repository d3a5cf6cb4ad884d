/*
 * Turns the action extra of the starting intent into a page and starts a view activity for it in a
 * new task, which a service needs because it has no task of its own. An unknown or missing action
 * opens nothing, and a page with no handling app is only logged. The service stops itself after
 * each command and asks not to be restarted.
 */
package me.zalvenia.sdk.gcmregistration;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import me.zalvenia.sdk.internal.Constants;

/**
 * Carries out the tap on an SDK notification: opens this app's store page or the given web page.
 */
public class NotificationActionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        Uri page = null;
        if (Constants.OPEN_PLAY_STORE.equals(action)) {
            // The market URI carries this package's name, so the store opens the host app's own
            // page.
            page = Uri.parse("market://details?id=" + getPackageName());
        } else if (Constants.OPEN_BROWSER.equals(action)) {
            page = Uri.parse(intent.getStringExtra(Constants.WEB_PAGE_URL));
        }
        if (page != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Log.d(Constants.TAG, "No app opens " + page);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
