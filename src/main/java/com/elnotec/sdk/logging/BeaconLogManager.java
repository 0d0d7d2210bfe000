package com.elnotec.sdk.logging;

import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.api.RoxApiClient;
import com.elnotec.system.clapis.MonitoredRegion;
import com.elnotec.system.logging.ElnotecLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class collects beacon, region and action events and maintains the log entries that are relevant for uploading.
 */
public final class BeaconLogManager {

    /** Singleton instance */
    private static BeaconLogManager instance = null;
    /** Maintains the pending logs in memory so as to ensure successful uploads */
    HashMap pendingLogs = new HashMap();

    /**
     * Created lazily by getCurrentLog and replaced on every upload.
     */
    private BeaconLog currentLog = null;

    protected BeaconLogManager() {}

    /**
     * Retrieves the singleton reference for the manager.
     * @return The singleton reference for the beacon log manager.
     */
    public static BeaconLogManager getInstance() {
        // Not synchronized. The first call creates the manager.
        if (instance == null) {
            instance = new BeaconLogManager();
        }
        return instance;
    }

    /**
     * Retrieves the current instance maintained by the manager.
     * @return The current beacon log being maintained by the log manager.
     */
    public final BeaconLog getCurrentLog() {
        // Every log* method goes through here, so events always have a log to land in.
        if (currentLog == null) {
            currentLog = new BeaconLog();
        }
        return currentLog;
    }

    /**
     * Constructs a new enter event based on an incoming monitored region.
     * @param r The monitored region that needs to be added to the beacon log.
     */
    public final void logEnter(MonitoredRegion r) {
        getCurrentLog().addRegionEvent("enter", r);
    }

    /**
     * Constructs a new exit event based on an incoming monitored region.
     * @param r The monitored region that needs to be added to the beacon log.
     */
    public final void logExit(MonitoredRegion r) {
        getCurrentLog().addRegionEvent("exit", r);
    }

    /**
     * Constructs a new cancelled event based on an incoming action entry.
     * @param actionId The id to be logged in the beacon log.
     * @param trigger The trigger corresponding to the action.
     */
    public final void logCancelled(String actionId, Trigger trigger) {
        getCurrentLog().addActionEvent("cancelled", actionId, trigger);
    }

    /**
     * Constructs a new metadata log entry.
     * @param key The key to be logged in the beacon log.
     * @param value The value to be logged in the beacon log.
     */
    public final void logMetadata(String key, Object value) {
        // Appends straight to the package-visible list with no dedup, so repeated keys give
        // repeated entries.
        getCurrentLog().visitMetadata.add(new MetadataEntry(key, value));
    }

    /**
     * Uploads the entries for a beacon log for appropriate communication and tracking.
     */
    public final void uploadLogs() {

        // add log to map of pending logs
        BeaconLog aboutToUpload = getCurrentLog(); // opening a new log immediately.

        // Construct the log upload pair
        String id = UUID.randomUUID().toString();
        // Each upload gets a fresh random id. The log stays in pendingLogs until
        // LogUploadHandler.onSuccess removes it by that id. The current log is swapped out before
        // posting, so events logged meanwhile go into the next log.
        pendingLogs.put(id, aboutToUpload);

        // Reset current log
        currentLog = new BeaconLog();

        // Every pending log is posted again on each call, including logs whose earlier posts
        // failed or have not completed yet. A JSONException or UnsupportedEncodingException ends
        // the loop, so the remaining logs wait for the next call.
        try {
            // push logs
            for (String logId : (Set<String>)this.pendingLogs.keySet()) {
                BeaconLog entry = (BeaconLog)this.pendingLogs.get(logId);
                RoxApiClient client = RoxApiClient.getInstance();
                JSONObject obj = new JSONObject();
                obj.put("beacons", entry.toJson());
                obj.put("region_events", entry.regionEventsJson());
                obj.put("action_events", entry.actionEventsJson());
                obj.put("visit_metadata", entry.visitMetadataJson());
                client.postLogs(obj, new LogUploadHandler(this, logId));
            }
        } catch (JSONException e) {
            // Error while processing logs to json
            ElnotecLog.error("Error converting beacon log, json exception", e);
        } catch (UnsupportedEncodingException ex) {
            ElnotecLog.error("Couldn't encode json post, unsupported encoding", ex);
        }
    }

}
