package com.elnotec.sdk.logging;

import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.system.clapis.MonitoredRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing information describing important beacon sightings and compiled data.
 */
public final class BeaconLog {
    /**
     * Raw maps. Each value in beaconsByKey must be an ArrayList of BeaconSighting, because toJson
     * casts it that way.
     */
    public HashMap beaconsByKey = new HashMap();
    public HashMap beaconMetadata = new HashMap();
    /** Store events relating to entering and exiting Beacon regions as array of RegionEventEntry */
    private List regionEvents = new ArrayList();
    /** Store events relating to actions */
    private List actionEvents = new ArrayList();
    /** Running list of metadata associated with the visit */
    List visitMetadata = new ArrayList();
    /** Whether log is closed. */
    public boolean closed = false;
    /** Timestamp at creation moment in milliseconds */
    public long createdAt = System.currentTimeMillis();

    /**
     * Throws on an empty list, so callers need at least one sighting.
     */
    public static BeaconSighting lastOf(List list) {
        return (BeaconSighting) list.get(list.size() - 1);
    }

    public final void addRegionEvent(String eventType, MonitoredRegion region) {
        regionEvents.add(new RegionEventEntry(eventType, region));
    }

    public final void addActionEvent(String eventType, String actionId, Trigger trigger) {
        actionEvents.add(new ActionLogEntry(eventType, actionId, trigger));
    }

    /**
     * Converts the internal references of the beacon log into json for logging.
     * @return The json of the beacon log with all the appropriate entries for logging.
     * @throws JSONException
     */
    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // One object per key, holding that key's sightings as proximity_data plus the device
        // location read at upload time, not at sighting time.
        for (String key : (Set<String>) beaconsByKey.keySet()) {
            List signals = (ArrayList)beaconsByKey.get(key);
            JSONArray arr = new JSONArray();
            for (BeaconSighting sighting : (ArrayList<BeaconSighting>)signals) {
                JSONObject obj = new JSONObject();
                obj.put("t", sighting.type);
                // Proximity is sent as its enum ordinal, so reordering the Proximity constants
                // changes the uploaded values.
                obj.put("p", sighting.proximity.ordinal());
                obj.put("pc", sighting.count);
                obj.put("st", sighting.firstSeen);
                obj.put("et", sighting.lastSeen);
                // dt and uc are always sent as 0.
                obj.put("dt", 0);
                obj.put("uc", 0);

                arr.put(obj);
            }

            JSONObject obj = new JSONObject();
            obj.put("proximity_data", arr);
            // When no location is available, getLocationJson returns null, and JSONObject.put with
            // a null value removes the key, so location is then left out.
            obj.put("location", LocationManager.getInstance().getLocationJson());

            json.put(key, obj);
        }
        return json;
    }

    /**
     * Converts the entries for the region events into json for logging.
     * @return The json of the beacon log with all the appropriate entries for region events for logging.
     * @throws JSONException
     */
    final JSONArray regionEventsJson() throws JSONException {
        JSONArray array = new JSONArray();
        // If any entry fails to serialize, the whole array is abandoned with a JSONException.
        for (RegionEventEntry logEntry : (List<RegionEventEntry>)regionEvents) {
            array.put(logEntry.toJson());
        }
        return array;
    }

    /**
     * Converts the entries for the action events into json for logging.
     * @return The json of the beacon log with all the appropriate entries for action events for logging.
     * @throws JSONException
     */
    final JSONArray actionEventsJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (ActionLogEntry logEntry : (List<ActionLogEntry>)actionEvents) {
            array.put(logEntry.toJson());
        }
        return array;
    }

    /**
     * Converts the entries for the metadata events into json for logging.
     * @return The json of the beacon log with all the appropriate entries for metadata events.
     */
    final JSONArray visitMetadataJson() {
        JSONArray array = new JSONArray();
        // Never throws, because MetadataEntry.toJson handles its own JSON errors.
        for (MetadataEntry logEntry : (List<MetadataEntry>)visitMetadata) {
            array.put(logEntry.toJson());
        }
        return array;
    }

}
