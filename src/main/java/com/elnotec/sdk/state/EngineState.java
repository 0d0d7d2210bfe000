/*
 * Holds the engine's process-wide configuration and identity as static fields, several of them
 * mirrored in default shared preferences so they survive restarts. Construction, reached through
 * getInstance, resolves the device id and the application id and reads the package version. The
 * option and last-value setters write preferences that the matching load methods read back in a
 * later run. Every preference access goes through ELNOTECService.appContext, so that context must
 * exist before any method here is called.
 */
package com.elnotec.sdk.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.system.classes.OptionsReader;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.ElnotecLog;

import java.util.HashMap;

public final class EngineState {
    // Engine options
    public static boolean muteBluetoothOffAlert = false;
    /**
     * These options are set by applyEngineOptions and restored by loadEngineOptions.
     * targetingLimited and localNotificationsEnabled are reset on apply but never persisted.
     */
    public static boolean muteRequestAlerts = false;
    public static boolean locationActivated = true;
    public static boolean targetingLimited = false;
    public static boolean localNotificationsEnabled = true;

    // UI state
    public static FragmentActivity activity;
    /**
     * Persisted by setLastActivity and setLastResource and restored by the matching load methods.
     */
    public static String lastActivityName;
    public static int lastResource;
    /**
     * Written by the advertising id thread; it stays false when that lookup fails.
     */
    public static boolean limitAdTracking = false;

    /**
     * How many minutes a nearby answer stays usable from the cache: a day (1440) until an answer
     * sets it.
     */
    public static int nearbyCacheMinutes = 1440;
    /**
     * How far, in meters, the device moves before nearby is called again, and how close a cached
     * answer must be to be used.
     */
    public static int radiusUpdateMeters = 4082;
    /**
     * One-shot flag: markRequestPending sets it, and consumeRequestPending reads it and clears it.
     */
    private static boolean requestPending = false;

	private static EngineState instance = null;

    // ID stuff
    public static String applicationId;
	public static String packageName;
    public static String bundleId;
    public static String versionName;
	/**
	 * Starts as UNKNOWN, then takes the stored id in the constructor and the advertising id once
	 * the background lookup succeeds.
	 */
	public static String deviceId = "UNKNOWN";
	/**
	 * True once the background lookup has finished, whether it succeeded or not.
	 */
	static boolean deviceIdFetched = false;

	protected EngineState() throws MissingApplicationIdException {
        long startTimeMillis = System.currentTimeMillis();
        // Use the stored device id until the advertising id lookup finishes in the background.
        deviceId = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getString("device_id", "UNKNOWN");

        // The thread runs concurrently, so the id logged below may still be the stored one.
        new AdvertisingIdThread(startTimeMillis).start();

		ElnotecLog.debug("Device id: " + deviceId);

        // A stored application id takes precedence over the manifest value, and nothing here
        // writes that key.
        String cachedApplicationId = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getString("ELNOTEC_APPLICATION_ID", null);

        if (cachedApplicationId != null) {
            ElnotecLog.info("Retrieved stored application id: " + cachedApplicationId);
            applicationId = cachedApplicationId;
        } else {
            String manifestApplicationId = readManifestApplicationId(ELNOTECService.appContext);
            if (manifestApplicationId == null) {
                ElnotecLog.info("No application id found in manifest. Cannot start ELNOTEC Engine!");
                ElnotecLog.info("Please add ELNOTEC_APPLICATION_ID metadata to your application tag.");
                // Throwing leaves instance null, so the next getInstance call retries and starts
                // another advertising id thread.
                throw new MissingApplicationIdException();
            }
            ElnotecLog.info("Using manifest application id: " + manifestApplicationId);
            applicationId = manifestApplicationId;
        }

        packageName = ELNOTECService.appContext.getPackageName();
        // bundleId is simply the package name.
        bundleId = packageName;

        try {
            PackageInfo packageInfo = ELNOTECService.appContext.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        }
        catch ( PackageManager.NameNotFoundException e ) {
            // On failure versionName stays null, and buildAppState then omits bundle_version.
            ElnotecLog.error("Couldn't identify pacakage version", e);
        }
	}

	public static EngineState getInstance() throws MissingApplicationIdException {
		if (instance == null) {
            instance = new EngineState();
        }
		return instance;
	}

	/**
	 * A null map resets the three options to their defaults. Location is stored inverted, as the
	 * start-deactivated flag; for example, locationActivated true is written as false under that
	 * key. commit writes synchronously, so loadEngineOptions sees these values in a later run.
	 */
	public static void applyEngineOptions(HashMap engineOptions) {
        if (engineOptions != null) {
            OptionsReader options = new OptionsReader(engineOptions);

            muteBluetoothOffAlert = (Boolean)options.get(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
            muteRequestAlerts = (Boolean)options.get(ROXConsts.ENGINE_OPTIONS_MUTE_REQUEST_ALERTS, false);
            locationActivated = !(Boolean)options.get(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false);
        }
        else {
            muteRequestAlerts = false;
            muteBluetoothOffAlert = false;
            locationActivated = true;
        }

        targetingLimited = false;
        localNotificationsEnabled = true;

        // Backup
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit();
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, muteBluetoothOffAlert);
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_REQUEST_ALERTS, muteRequestAlerts);
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !locationActivated);
        editor.commit();
	}

    public static void setActivity(FragmentActivity _activity) {
        activity = _activity;
    }

    /**
     * Reverses the backup made by applyEngineOptions. When nothing was saved, the defaults match
     * the null-map case of applyEngineOptions.
     */
    public static void loadEngineOptions() {
        muteBluetoothOffAlert = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
        muteRequestAlerts = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_REQUEST_ALERTS, false);
        locationActivated = !PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false);
        ElnotecLog.info("Loaded engine options mute bluetooth: " + muteBluetoothOffAlert + " mute request: " + muteRequestAlerts +  " location activated: " + locationActivated);
    }

    public static void setLastResource(int resource) {
        lastResource = resource;
        PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit().putInt("last_resource", resource).commit();
    }

    public static void loadLastResource() {
        // Defaults to 0 when no resource was ever set.
        lastResource = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getInt("last_resource", 0);
        ElnotecLog.info("Loaded last notification resource: " + lastResource);
    }

    public static void setLastActivity(String activityName) {
        lastActivityName = activityName;
        PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit().putString("last_activity", activityName).commit();
    }

    public static void loadLastActivity() {
        // Null when no activity was ever set.
        lastActivityName = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getString("last_activity", null);
        ElnotecLog.info("Loaded last default activity name: " + lastActivityName);
    }

    public static void markRequestPending() { requestPending = true; }

    /**
     * For example, after one markRequestPending the first call returns true and the second returns
     * false.
     */
    public static boolean consumeRequestPending() {
        boolean pending = requestPending;
        requestPending = false;
        return pending;
    }

    /**
     * Returns null when the package is not found, or when it has no meta-data bundle, which
     * surfaces as the caught NullPointerException.
     */
    private static String readManifestApplicationId(Context context) {
        String applicationId = null;
        try {
            String packageName = context.getPackageName();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            applicationId = aBundle.getString("ELNOTEC_APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException e) {
            ElnotecLog.error("Failed to load meta-data, NameNotFound", e);
        } catch (NullPointerException e) {
            ElnotecLog.error("Failed to load meta-data, NullPointer", e);
        }
        return applicationId;
    }
}
