/*
 * Tells Unity, through UnityTrampoline's bridge, that the GCM instance ID token was refreshed, by
 * sending the interrupt "token_refresh_required" from onTokenRefresh.
 */
package com.jalnerex.unityrichpush;

import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.jalnerex.UnityTrampoline;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "URP/IIDListenerSvc";

    @Override
    public void onTokenRefresh() {
        Log.i(TAG, "onTokenRefresh called. Sending interrupt to unity");

        // Bridge back to unity
        UnityTrampoline.bridge.OnInterrupt("token_refresh_required");
    }
}
