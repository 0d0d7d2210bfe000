/*
 * Handles the response to a location update POST. On success it only logs the body. On failure it
 * logs the error and, while retries remain, posts a RetryRunnable on a new Handler that calls
 * postLocationUpdate again with one retry fewer. The updater, location and reason are kept for
 * that repeat.
 */
package com.elnotec.sdk.api;

import android.os.Handler;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.ElnotecLog;

import org.apache.http.Header;
import org.json.JSONObject;

// Uses Handler DelayedPost to do incremental delays in case of failure
final class RetryResponseHandler extends JsonHttpResponseHandler {

    final int retriesLeft;
    final LocationReason request;
    final RoxLocation location;
    final LocationUpdater updater;

    RetryResponseHandler(LocationUpdater locationUpdater, int retriesLeft, RoxLocation location, LocationReason request) {
        updater = locationUpdater;
        this.retriesLeft = retriesLeft;
        this.location = location;
        this.request = request;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
        String errorStr = errorResponse != null? ": "  + errorResponse.toString() : "";
        String throwStr = throwable != null? ": "  + throwable.getLocalizedMessage() : "";

        ElnotecLog.warning("Nearby failure " + statusCode + " : " + errorStr + " :");
        ElnotecLog.debug("Retries remaining: " + retriesLeft);
        ElnotecLog.verbose("Throwable message: " + throwStr);
        // Starting from 3 retries, successive failures wait 30 - 2*10 = 10 ms, then 20 ms, then 30
        // ms. When retriesLeft reaches 0, remainingRetries is -1 and nothing more is scheduled.
        int remainingRetries = this.retriesLeft - 1;
        if (remainingRetries >= 0) {
            // A Handler created this way uses the current thread's Looper, so the retry runs on
            // the thread that delivered this callback.
            Handler handler = new Handler();
            RetryRunnable retry = new RetryRunnable(this, remainingRetries);
            handler.postDelayed(retry, 30 - remainingRetries * 10);
        }
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        ElnotecLog.debug("Response: " + response.toString());
    }
}
