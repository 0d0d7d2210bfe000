package com.elnotec.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.ElnotecLog;

import java.io.IOException;

/**
 * Used to attempt to register your device with a GCM sender ID.
 */
public final class GcmRegistrationTask extends AsyncTask {
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    final Context context;

    public GcmRegistrationTask(Context context) {
        super();
        this.context = context;
    }

    private String register() {
        String msg;
        try {
            // The GoogleCloudMessaging instance is created once and reused across tasks.
            if (GcmRegistrationStore.gcm == null) {
                GcmRegistrationStore.gcm = GoogleCloudMessaging
                        .getInstance(context);
            }
            // This blocking network call is why registration runs in doInBackground.
            GcmRegistrationStore.registrationId = GcmRegistrationStore.gcm
                    .register(SENDER_ID);

            msg = "Device registered, registration ID=" + GcmRegistrationStore.registrationId;

            // Persist the regID - no need to register again.
            storeRegistrationId(context, GcmRegistrationStore.registrationId);
        } catch (IOException ex) {
            // On failure nothing is stored, so a later call to getRegistrationId still returns
            // empty and prompts a retry.
            msg = "Error :" + ex.getMessage();
        }
        return msg;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param context The current application context
     * @param regId Registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = GcmRegistrationStore.getAppVersion(context);
        ElnotecLog.debug("Saving gcm registration on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // A synchronous commit is acceptable here because this runs off the main thread.
        editor.commit();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return register();
    }
}
