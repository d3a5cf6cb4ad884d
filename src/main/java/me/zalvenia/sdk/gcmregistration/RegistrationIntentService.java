package me.zalvenia.sdk.gcmregistration;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import me.zalvenia.sdk.R;
import me.zalvenia.sdk.internal.Constants;
import me.zalvenia.sdk.networking.ApiCall;

/**
 * Gets a GCM token for the SDK's sender, stores it as gcmId and registers it with the server,
 * which marks it as sent.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("BobbleRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Blocking call. IntentService runs onHandleIntent on its worker thread.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.bobble_gcm_sender_id), "GCM", null);
            // Stored before registerUser runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Constants.GCM_ID, token).apply();
            ApiCall.registerUser(this);
        } catch (IOException e) {
            // Nothing is stored on failure. initialize starts this service again while
            // IS_GCM_ID_SENT_TO_SERVER is false.
            Log.d(Constants.TAG, "GCM registration failed", e);
        }
    }
}
