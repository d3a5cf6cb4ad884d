/*
 * Obtains a GCM registration token on the IntentService worker thread using the senderID extra,
 * subscribes it to the "/topics/global" topic and hands it to Unity through UnityTrampoline's
 * bridge. Any exception from these steps is logged and reported to Unity as OnGCMTokenFailed
 * instead.
 */
package com.jalnerex.unityrichpush;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.jalnerex.UnityTrampoline;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "URP/RegIntentSvc";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID iID = InstanceID.getInstance(this);
            String senderID = intent.getStringExtra("senderID");
            Log.i(TAG, "Calling getToken for senderID " + senderID);
            String token = iID.getToken(senderID, "GCM", null);

            Log.i(TAG, "GCM Registration Token received");

            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            // Subscribing comes before the bridge call, so Unity only gets the token once the
            // topic subscription has succeeded.
            pubSub.subscribe(token, "/topics/global", null);

            // Bridge back to unity
            UnityTrampoline.bridge.OnGCMToken(token);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            UnityTrampoline.bridge.OnGCMTokenFailed();
        }
    }
}
