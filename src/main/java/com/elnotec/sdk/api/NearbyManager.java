/*
 * Asks the nearby endpoint for the actions, beacons and geofences around a location and passes the
 * response to the action, region, beacon and geofence managers. A response that comes with a
 * location is saved to the default shared preferences. After an OS restart, the singleton reloads
 * that saved response, and callNearby can replay it once instead of calling the server when it is
 * close enough in distance and age. Unless forced, live calls are held to one per minute. The two
 * request methods check feature flags first, and location requests also require enough movement
 * since the last success.
 */
package com.elnotec.sdk.api;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRangingListener;
import com.elnotec.sdk.regions.geo.GeofenceManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.sdk.state.Feature;
import com.elnotec.sdk.state.FeatureSet;
import com.elnotec.system.logging.ElnotecLog;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyManager {
    /**
     * The single instance, created by getInstance.
     */
    private static NearbyManager instance;
    /**
     * Time of the last successful nearby response. Zero means none has succeeded yet, which turns
     * off the one-minute throttle.
     */
    private long lastRequestTime = 0;
    /**
     * Location of the last successful response, which requestNearbyLocation uses to measure
     * movement.
     */
    private RoxLocation lastLocation;
    /**
     * Starts at 5000 and is replaced by any nonzero radius_meters in a response.
     */
    private int radiusMeters;
    private long createdAt;

    // Persisted
    private String cachedJson;
    /**
     * These fields are loaded from preferences in the constructor, and only after an OS restart.
     * cachedJson is cleared after one replay, so the cache serves at most one call per instance.
     */
    private RoxLocation cachedLocation;
    private long cachedTime;

    /**
     * Created lazily on the first call. The constructor reads preferences through
     * ELNOTECService.appContext.
     */
    public static NearbyManager getInstance() {
        if (instance == null) {
            instance = new NearbyManager();
        }
        return instance;
    }

    protected NearbyManager() {
        createdAt = System.currentTimeMillis();
        radiusMeters = 5000;
        // Without an OS restart the cache fields stay empty, so every call goes to the server,
        // subject to the throttle.
        if (ELNOTECService.restartedByOs) {
            String lastJson = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext)
                    .getString("last_nearby_json", null);

            // Coordinates are stored as floats, so the restored location has only float precision.
            double lastLat = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext)
                    .getFloat("last_nearby_lat", 0f);
            double lastLon = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext)
                    .getFloat("last_nearby_lon", 0f);
            long lastTime = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext)
                    .getLong("last_nearby_time", 0);
            // A stored latitude or longitude of zero counts as missing, so a point exactly on the
            // equator or the prime meridian is not restored.
            if (lastLat != 0 && lastLon != 0) {
                // The provider name only labels the rebuilt location.
                RoxLocation loc = new RoxLocation(new Location("stored"));
                loc.setLatitude(lastLat);
                loc.setLongitude(lastLon);
                cachedLocation = loc;
            }
            if (lastTime != 0) {
                cachedTime = lastTime;
            }
            if (lastJson != null) {
                cachedJson = lastJson;
            }
        }
    }

    public final void callNearby(RoxLocation location, JSONArray rangedBeacons, UpdateMode reason, int retries) {
        if (!EngineState.locationActivated) {
            ElnotecLog.info("Not going to call nearby, location deactivated");
            return;
        }
        
        // All three parts and a location to measure from must be present for the cache to be
        // considered.
        boolean shouldUseCache = cachedJson != null && cachedLocation != null && cachedTime != 0 && location != null;
        if (shouldUseCache) {
            ElnotecLog.debug("Loaded nearby cache available");
            // For example, with radiusUpdateMeters 200, a current location 150 m from the cached
            // one keeps the cache, while one 250 m away falls back to a live call.
            double distance = location.distanceTo(cachedLocation);

            // The cache is used only at or under this distance.
            if (distance > EngineState.radiusUpdateMeters) {
                ElnotecLog.debug("Loaded nearby cache too distant from current location. Won't use. " +
                        "Distance: " + distance + " greater than " + EngineState.radiusUpdateMeters + " threshold");
                shouldUseCache = false;
            } else {
                // Integer division rounds down to whole minutes. A cache 119 seconds old counts as
                // 1 minute, so with nearbyCacheMinutes set to 1 it is still used.
                long minutesElapsed = (System.currentTimeMillis() - cachedTime) / 60000;
                ElnotecLog.debug("Loaded nearby cache within threshold of " + EngineState.radiusUpdateMeters + " at " + distance);

                // The cache has expired when it is more than nearbyCacheMinutes minutes old.
                if (minutesElapsed > EngineState.nearbyCacheMinutes) {
                    ElnotecLog.debug("Nearby cache has expired. " + minutesElapsed + " exceeds" + EngineState.nearbyCacheMinutes + " threshold");
                    shouldUseCache = false;
                } else {
                    ElnotecLog.debug("Nearby cache within time threshold of " + EngineState.nearbyCacheMinutes + " at " + minutesElapsed);
                }
            }
        } else {
            ElnotecLog.debug("No nearby cache to load from");
        }

        if (shouldUseCache) {
            try {
                // The replay goes through the same path as a live response, so it also updates
                // lastRequestTime, lastLocation and the saved preferences.
                handleNearbySuccess(new JSONObject(cachedJson), location);
            } catch (JSONException e) {
                ElnotecLog.error("Couldn't handle persisted JSON nearby", e);
            }
            // Cleared even when parsing fails, so a bad saved response is tried only once.
            cachedJson = null;
            return;
        }

        // Unless the mode is FORCED, a call within 60000 ms of the last successful response is
        // dropped. A call 45 seconds later, for example, returns here without a request. Only
        // handleNearbySuccess sets lastRequestTime, so failed calls do not start this window.
        if (reason != UpdateMode.FORCED && lastRequestTime != 0
                && (System.currentTimeMillis() - lastRequestTime) < 60000) {

            ElnotecLog.debug("Nearby was called < 1 minute ago. Won't call again");

            return;
        }

        JSONObject json = new JSONObject();
        try {
            // When the location is null, loc is left out, so a beacons-only request can still be
            // made.
            if (location != null) {
                json.putOpt("loc", location.toJson());
            }
            // putOpt skips null values, so location requests carry no ranged_beacons key.
            json.putOpt("ranged_beacons", rangedBeacons);
            json.putOpt("reason", reason);
            
            RoxApiClient apiClient = RoxApiClient.getInstance();
            // The request inputs and retry count are passed to the response handler.
            NearbyResponseHandler responseHandler = new NearbyResponseHandler(this,
                        retries, location, rangedBeacons, reason);
            String path = "https://app.service.example/api/v4/beacons/nearby";
            json.put("device_id", EngineState.deviceId);
            json.put("application_id", EngineState.applicationId);
            StringEntity requestJson = new StringEntity(json.toString());
            requestJson.setContentType("application/json");
            ElnotecLog.debug("Nearby path: " + path);
            ElnotecLog.debug("Nearby PUT json: " + json.toString(4));
            apiClient.httpClient.put(null, path, requestJson,
                         "application/json", responseHandler);
        } catch (JSONException e) {
            // JSON or encoding errors are logged and no request is sent.
            ElnotecLog.error("Couldn't post requested nearby, json exception", e);
        } catch (UnsupportedEncodingException e) {
            ElnotecLog.error("Coudn't post requested nearby, encoding exception", e);
        }
    }
    
    /**
     * Applies a nearby response. It records the response as the last success, saves it when a
     * location is known, passes actions, beacons and geofences to their managers, and then adopts
     * any nonzero meta settings. If a required array or the meta object is missing, JSONException
     * is thrown after the earlier steps have already run.
     */
    public final void handleNearbySuccess(JSONObject response, RoxLocation location) throws JSONException {
        ElnotecLog.debug("Nearby success: " + response.toString(4));
        lastLocation = location;
        lastRequestTime = System.currentTimeMillis();
        // Nothing is saved without a location, because a restored cache needs coordinates to
        // measure distance from.
        if (location != null) {
            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(
                    ELNOTECService.appContext).edit();
            // This commit writes the JSON right away; the coordinates and time are written by the
            // second commit below.
            preferences.putString("last_nearby_json", response.toString()).commit();
            preferences.putFloat("last_nearby_lat", (float) location.getLatitude());
            preferences.putFloat("last_nearby_lon", (float) location.getLongitude());
            preferences.putLong("last_nearby_time", System.currentTimeMillis());
            preferences.commit();
        }

        //Log the full text out to logcat
        String[] parts = response.toString(4).split("\n");

        for (String part : parts) {
            ElnotecLog.longLog(part);
        }

        JSONArray actions = response.getJSONArray("actions");
        ActionManager.getInstance().update(actions);

        JSONArray beacons = response.getJSONArray("beacons");
        RegionManager.getInstance().updateIBeaconRegions(beacons);
        JSONArray geofences = response.getJSONArray("geofences");
        GeofenceManager.getInstance();
        // Existing geofences are removed before the new geo regions are registered, and they are
        // refreshed at the end, after beacons are parsed and ranging is restarted.
        GeofenceManager.removeGeofences();
        RegionManager.getInstance().updateGeoRegions(geofences);
        BeaconRegistry.getInstance().parseBeacons(response.getJSONArray("beacons"));
        BeaconRangingListener.getInstance();
        BeaconRangingListener.startRangingMonitoring();
        GeofenceManager.getInstance();
        GeofenceManager.refreshGeofences();
        
        JSONObject meta = response.getJSONObject("meta");
        if (meta != null) {
        	// Each meta value replaces its setting only when it is nonzero. For example,
        	// expires_in_minutes of 0 keeps the current nearbyCacheMinutes.
        	int radiusMeters = meta.getInt("radius_meters");
        	int radiusUpdateMeters = meta.getInt("radius_update_meters");
        	int expiresInMinutes = meta.getInt("expires_in_minutes");
        	if (radiusUpdateMeters != 0) {
        		EngineState.radiusUpdateMeters = radiusUpdateMeters;
        	}
               	
        	if(radiusMeters != 0) {
        		this.radiusMeters = radiusMeters;
        	}
        	if (expiresInMinutes != 0) {
        		EngineState.nearbyCacheMinutes = expiresInMinutes;
        	}
        }
    }
    
    public final boolean requestNearbyBeacons(RoxLocation location, JSONArray beaconRegions) {
        // Returns false without a call when the beacon feature is off. A true result means
        // callNearby was invoked, not that a request was sent, because callNearby may still drop
        // it.
        if (!FeatureSet.getInstance().isEnabled(Feature.NEARBY_BEACONS)) {
            ElnotecLog.debug("Nearby beacons feature is disabled, ignoring");
            return false;
        }
        callNearby(location, beaconRegions, UpdateMode.BEACONS, 3);
        return true;
    }

    public final boolean requestNearbyLocation(RoxLocation location) {
        if (!FeatureSet.getInstance().isEnabled(Feature.NEARBY_LOCATION)) {
            ElnotecLog.debug("Nearby location feature is disabled, ignoring");
            return false;
        }
        // Until a response has succeeded, every location request is passed to callNearby.
        if (lastLocation == null) {
            ElnotecLog.debug("No previous successful nearby, updating automatically.");
            callNearby(location, null, UpdateMode.LOCATION, 3);
            return true;
        }
        // For example, with radiusUpdateMeters 500, a move of 600 m calls nearby and returns true,
        // while a move of 300 m returns false.
        double distance = lastLocation.distanceTo(location);
        // After that, only a move beyond radiusUpdateMeters from the last successful location
        // triggers a call.
        if (distance > EngineState.radiusUpdateMeters) {
            ElnotecLog.debug("Distance delta threshold met. Delta is " + distance + " threshold is " + EngineState.radiusUpdateMeters + ". Calling nearby");
            callNearby(location, null, UpdateMode.LOCATION, 3);
            return true;
        }
        return false;
    }
}
