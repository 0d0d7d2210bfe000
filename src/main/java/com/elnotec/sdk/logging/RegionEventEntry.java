package com.elnotec.sdk.logging;

import com.elnotec.system.clapis.BeaconRegionState;
import com.elnotec.system.clapis.MonitoredRegion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specific log entry for region events.
 *
 */
public final class RegionEventEntry extends LogEntry {

    private MonitoredRegion region;

    public RegionEventEntry(String eventType, MonitoredRegion r) {
        super(eventType);
        this.region = r;
    }

    /**
     * Converts the region to appropriate json format for logging.
     * @return The log entry for the region in json.
     * @throws JSONException
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("ts", timestamp);
        // create region by sub-type
        json.put("identifier", region.identifier);
        // regionType must be non-null. Its string form is lowercased for the upload.
        json.put("region_type", region.regionType.toString().toLowerCase());
        // Only beacon regions add uuid, major and minor. putOpt skips a null major or minor, while
        // put with a null uuid removes that key.
        if (region instanceof BeaconRegionState) {
            BeaconRegionState beaconRegion = (BeaconRegionState)this.region;
            json.put("uuid", beaconRegion.uuid);
            json.putOpt("major", beaconRegion.major);
            json.putOpt("minor", beaconRegion.minor);
        }
        return json;
    }
}
