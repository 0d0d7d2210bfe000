/*
 * Handles the reply to one nearby request made for a given location and payload. A successful JSON
 * reply goes, with the location, to the owning NearbyManager. On failure the reply is logged, and
 * if the retry count is still zero or above after being lowered by one, a NearbyRetryRunnable is
 * posted. That runnable calls callNearby again with the same location, payload and callback and
 * the lower count.
 */
package com.elnotec.sdk.api;

import android.os.Handler;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.ElnotecLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for a nearby API call. On failure it schedules another nearby call while retries remain.
 */
class NearbyResponseHandler extends JsonHttpResponseHandler {

    NearbyManager owner;
    JSONArray payloadArray;
    RoxLocation location;
    UpdateMode callback;
    /**
     * Number of further attempts allowed. A handler created with 2 leads to at most two more
     * calls: 2 becomes 1, then 0, then -1, which stops the retries.
     */
    int retriesRemaining;

    NearbyResponseHandler(NearbyManager clientInstance, int retries, RoxLocation location, JSONArray payloadArray, UpdateMode callback) {
        this.owner = clientInstance;
        this.retriesRemaining = retries;
        this.location = location;
        this.payloadArray = payloadArray;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            owner.handleNearbySuccess(response, location);
        } catch (JSONException err) {
            ElnotecLog.error("Couldn't parse nearby response, json exception", err);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        String responseAppendix = (response != null ? ": " + response.toString() : "");
        String throwableMessage = (throwable != null ? ": " + throwable.getLocalizedMessage() : "");

        ElnotecLog.warning("Nearby failure " + statusCode + " : " + responseAppendix + " :");
        ElnotecLog.debug("Retries remaining: " + retriesRemaining);
        ElnotecLog.verbose("Throwable message: " + throwableMessage);
        int nextRetries = retriesRemaining - 1;
        // The delay in milliseconds is 30 - 10 * nextRetries, so nextRetries 2 gives 10, 1 gives
        // 20 and 0 gives 30.
        if (nextRetries >= 0) {
            // Retry after a delay that grows as fewer retries remain
            new Handler().postDelayed(new NearbyRetryRunnable(this, nextRetries), (30 - (nextRetries * 10)));
        }
    }
}
