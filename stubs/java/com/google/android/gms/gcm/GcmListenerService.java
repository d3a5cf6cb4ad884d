package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Play Services' GcmListenerService: Play Services start it with a message in the
 * intent's extras, and the start command hands the sender ("from") and the rest of the extras to
 * onMessageReceived.
 */
public abstract class GcmListenerService extends Service {

  public void onMessageReceived(String from, Bundle data) {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
    String from = data.getString("from");
    data.remove("from");
    // Called on the main thread, unlike Play Services.
    onMessageReceived(from, data);
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
