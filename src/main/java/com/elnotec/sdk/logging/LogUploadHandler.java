package com.elnotec.sdk.logging;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.logging.ElnotecLog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handles success and failure cases for uploading a log event.
 *
 */
public final class LogUploadHandler extends JsonHttpResponseHandler {

    /** Enclosing log manager */
    final BeaconLogManager outer;
    /** Log identifier */
    private String logId;

    /**
     * Creates a handler for the upload of one log.
      * @param beaconLogManager Enclosing instance of the log manager.
     * @param id The log id.
     */
    public LogUploadHandler(final BeaconLogManager beaconLogManager, String id) {
        super();
        // Keeps the manager so onSuccess can reach its package-visible pendingLogs.
        this.outer = beaconLogManager;
        this.logId = id;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
        // Either the JSON body or the throwable may be null. Each is appended only when present.
        String jsonDesc = jsonObject != null ? ": " + jsonObject.toString() : "";
        String throwableDesc = throwable != null ? ": " + throwable.getLocalizedMessage() : "";
        ElnotecLog.warning("Failed to post logs: " + statusCode + jsonDesc + throwableDesc);
        ElnotecLog.debug("Failed to post logs for id " + this.logId + " throwable: " + throwableDesc);
    }
    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Remove the uploaded log from the pending logs
        ElnotecLog.debug("Beacon logs upload success: " + response.toString());
        ElnotecLog.debug("Removing log id " + this.logId + " from upload queue");
        // Only success removes the entry. After a failure the log stays in pendingLogs and is sent
        // again by the next uploadLogs.
        outer.pendingLogs.remove(this.logId);
    }
}
