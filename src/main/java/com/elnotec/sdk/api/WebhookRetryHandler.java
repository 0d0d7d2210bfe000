package com.elnotec.sdk.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.logging.ElnotecLog;

import java.net.URL;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Wraps the callback of a webhook post and posts the webhook again on failure until the retries
 * run out, then passes the failure on.
 */
class WebhookRetryHandler extends JsonHttpResponseHandler {
    int retriesRemaining;
    JsonHttpResponseHandler delegate;
    RoxApiClient client;
    URL url;
    JSONObject payload;

    WebhookRetryHandler(RoxApiClient clientInstance, JsonHttpResponseHandler delegate, int retriesRemaining, URL url, JSONObject payload) {
        this.client = clientInstance;
        this.delegate = delegate;
        this.retriesRemaining = retriesRemaining;
        this.url = url;
        this.payload = payload;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        delegate.onSuccess(statusCode, headers, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        int nextRetries = retriesRemaining - 1;
        // The delegate is told of the failure once the count reaches 0 or below here.
        if(nextRetries <= 0) {
            delegate.onFailure(statusCode, headers, throwable, response);
            return;
        }
        try {
            client.postWebhook(url, payload, nextRetries, delegate);
        } catch (Exception err) {
            ElnotecLog.error("Failed to retry posting webhook", err);
            delegate.onFailure(statusCode, headers, throwable, response);
        }
    }
}
