/*
 * Processes the registration API reply and writes the outcome into the shared RegistrationManager.
 * On success it marks the device registered and stores the alias. It then applies location options
 * and feature flags from config_payload and, when a top-level beacons object is present, updates
 * beacon region ids and starts beacon monitoring. On failure it marks the device unregistered and
 * logs the headers, body and error.
 */
package com.elnotec.sdk.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.push.LocationOptions;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRangingListener;
import com.elnotec.sdk.state.FeatureSet;
import com.elnotec.system.logging.ElnotecLog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handle to receive the callback from the registration API call
 */
public class RegistrationResponseHandler extends JsonHttpResponseHandler {

    RegistrationManager manager;

    public RegistrationResponseHandler(RegistrationManager manager) {
        this.manager = manager;
    }


    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        this.manager.registered = true;
        ElnotecLog.debug("Registration success!");
        ElnotecLog.debug("Registration response: " + response.toString());
        // A missing alias key stores null, which replaces any earlier alias.
        this.manager.alias = response.optString("alias", null);
        try {
            // getJSONObject throws when config_payload is absent, so control jumps to the catch
            // and skips the options, flags and beacons.
            JSONObject payload = response.getJSONObject("config_payload");
            if (payload == null) {
                ElnotecLog.debug("No payload found to process, bailing");
            }
            LocationOptions.applyOptions(payload.optInt("o"));
            // optInt yields 0 for a missing key, and 0 here means the flags are left as they were.
            int featureFlags = payload.optInt("f");
            if (featureFlags == 0) {
                ElnotecLog.debug("No feature flags to process");
            } else {
                FeatureSet.getInstance().updateFlags(featureFlags);
            }

            // Beacons are read from the top-level response, not from config_payload, and are
            // optional.
            JSONObject beacons = response.optJSONObject("beacons");
            if (beacons != null) {
                RegionManager.getInstance().updateBeaconRegionIds(beacons);
                BeaconRangingListener.getInstance();
                BeaconRangingListener.startBeaconMonitoring();
            }
        } catch (JSONException e) {
            ElnotecLog.error("Couldn't handle registration response, json exception", e);
        }
        return;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        // Any failure resets the registered flag, even after an earlier success.
        this.manager.registered  = false;

        if (headers != null) {
            ElnotecLog.verbose("Headers:");
            for (int i = 0; i < headers.length; i++) {
                ElnotecLog.verbose(headers[i].getName() + ", " + headers[i].getValue());
            }
        }

        String responseAppendix = (response != null ? ": " + response.toString() : "");
        String throwableMessage = (throwable != null ? ": " + throwable.getLocalizedMessage() : "");
        ElnotecLog.info("Registration failure " + statusCode + responseAppendix);
        ElnotecLog.debug("Registration failure throwable " + throwableMessage);
        return;
    }
}
