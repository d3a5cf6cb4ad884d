package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for Play Services' GcmPubSub: subscribing checks the topic's name and logs the
 * subscription.
 */
public class GcmPubSub {

  private static final String TAG = "GcmPubSub";

  public static GcmPubSub getInstance(Context context) {
    return new GcmPubSub();
  }

  public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+")) {
      throw new IllegalArgumentException("Invalid topic name: " + topic);
    }
    // Nothing is sent, unlike Play Services.
    Log.d(TAG, registrationToken + " subscribed to " + topic);
  }
}
