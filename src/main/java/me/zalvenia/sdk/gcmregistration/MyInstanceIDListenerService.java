package me.zalvenia.sdk.gcmregistration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

import me.zalvenia.sdk.internal.Constants;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated. Clears the stored GCM id and
     * starts a new registration.
     */
    @Override
    public void onTokenRefresh() {
         //refresh GCM id
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Clearing the sent flag and stored id makes RegistrationIntentService register again and
        // send the new token to the server.
        sharedPreferences.edit().putBoolean(Constants.IS_GCM_ID_SENT_TO_SERVER, false).apply();
        sharedPreferences.edit().putString(Constants.GCM_ID, "").apply();
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
