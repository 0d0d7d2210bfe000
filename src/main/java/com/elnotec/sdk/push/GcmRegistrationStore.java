package com.elnotec.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.ElnotecLog;

/**
 * Tracks and manages GCM registration IDs for this app version.
 */
public final class GcmRegistrationStore {
    /**
     * Shared with GcmRegistrationTask, which fills both lazily.
     */
    static GoogleCloudMessaging gcm;
    static String registrationId;

    public static String getRegistrationId(Context appContext) {
        // Get the registration id that was stored in the SharedPreferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // An empty result means "register again". It covers both a missing id and an id stored
        // under another app version.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            // No stored ID
            ElnotecLog.debug("GCM Registration not found.");
            return "";
        }

        // Check if the app version has changed
        // If it isn't the current version, the stored registration is invalid
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(appContext);
        if (registeredVersion != currentVersion) {
            ElnotecLog.debug("App version changed. GCM Registration invalid.");
            return "";
        }
        return registrationId;
    }

    /**
     * Gets the application version for storage purposes
     *
     * @param context The application context
     * @return The current application version
     */
    static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is queried, so a miss is treated as fatal rather than
            // returning a version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
