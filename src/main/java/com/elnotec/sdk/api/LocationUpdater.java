/*
 * Sends the device's location, tagged with a reason, to the API as a JSON POST, and leaves retries
 * to a response handler. Nothing is sent when location is deactivated in the engine state or when
 * the location is null. On failure the handler calls this method again with one retry fewer, so
 * the retry count passed in limits the chain.
 */
package com.elnotec.sdk.api;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.ElnotecLog;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

// Posts location updates for the device
public final class LocationUpdater {
    public static LocationUpdater instance;

    public LocationUpdater() {
    }

    public final void postLocationUpdate(RoxLocation location, LocationReason reason, int retriesLeft) {
        if (!EngineState.locationActivated) {
            ElnotecLog.info("Not going to call nearby, location deactivated");
            return;
        }

        if (location == null) {
            ElnotecLog.info("Not going to call nearby, location null");
            return;
        }

        JSONObject json = new JSONObject();
        try {
            JSONObject locationJson = location.toJson();
            // The reason is placed inside the location object under loc_reason, in lowercase.
            locationJson.putOpt("loc_reason", reason.reasonName.toLowerCase());
            json.putOpt("location", locationJson);
            json.putOpt("application_id", EngineState.applicationId);

            RoxApiClient apiClient = RoxApiClient.getInstance();
            // The handler keeps the location and reason so that a failed post can be repeated with
            // the same data.
            RetryResponseHandler responseHandler = new RetryResponseHandler(this,
                    retriesLeft, location, reason);
            StringEntity requestJson = new StringEntity(json.toString());
            requestJson.setContentType("application/json");
            String path = "<api_root>/devices/<device_id>/update";
            // resolveUrl turns the path template into the URL that is posted and logged.
            String resolvedUrl = RoxApiClient.resolveUrl(path);
            ElnotecLog.debug("Location update path: " + resolvedUrl);
            ElnotecLog.debug("Location update POST json: " + json.toString());
            apiClient.httpClient.post(ELNOTECService.appContext, resolvedUrl,
                                      requestJson, "application/json", responseHandler);
        } catch (JSONException e) {
            // JSON or encoding errors are logged and end this attempt without a retry, because the
            // request is never sent.
            ElnotecLog.error("Couldn't post requested nearby, json exception", e);
        } catch (UnsupportedEncodingException e) {
            ElnotecLog.error("Coudn't post requested nearby, encoding exception", e);
        }
    }
}
