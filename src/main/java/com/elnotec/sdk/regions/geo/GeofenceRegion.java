/*
 * Builds a circular geo region from a server JSON object and keeps both its descriptive fields and
 * a ready-made platform Geofence for registration. The constructor reads the data once; getTrigger
 * and toJson only return what it stored.
 */
package com.elnotec.sdk.regions.geo;

import com.google.android.gms.location.Geofence;
import com.elnotec.sdk.actions.Trigger;
import com.elnotec.sdk.actions.TriggerSource;
import com.elnotec.system.clapis.MonitoredRegion;
import com.elnotec.system.clapis.RegionType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeofenceRegion extends MonitoredRegion implements TriggerSource {
    public JSONArray tags;
    public String name;
    public List geofences;

    private double latitude, longitude;
    private float radius;

    private Trigger trigger;

    /**
     * The keys name, tags and id are required and throw JSONException when absent. The location
     * key is optional; without it, latitude, longitude and radius keep their default of 0.
     */
    public GeofenceRegion(JSONObject regionObject) throws JSONException {
        regionType = RegionType.GEO;

        JSONObject location;
        if ((location = regionObject.optJSONObject("location")) != null) {
            this.latitude = location.getDouble("lat");
            this.longitude = location.getDouble("lon");
            this.radius = (float)location.getDouble("radius");
        }

        this.name = regionObject.getString("name");
        this.tags = regionObject.getJSONArray("tags");

        this.identifier = regionObject.getString("id");

        // The trigger and the geofence request are both keyed by the region id.
        trigger = new Trigger(identifier, "geofence");

        // The geofence fires on both enter and exit and never expires, so it stays registered
        // until it is removed.
        Geofence geofence= new Geofence.Builder()
                .setRequestId(identifier)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();

        ArrayList geofenceList = new ArrayList();
        geofenceList.add(geofence);
        this.geofences = geofenceList;
    }

    @Override
    public final Trigger getTrigger() {
        return trigger;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // Writes lat, lon and radius beside id rather than inside a location object; putOpt leaves
        // out any null value.
        JSONObject regionObject = new JSONObject();

        regionObject.putOpt("id", identifier);
        regionObject.putOpt("lat", latitude);
        regionObject.putOpt("lon", longitude);
        regionObject.putOpt("radius", radius);
        regionObject.putOpt("tags", tags);
        regionObject.putOpt("name", name);

        return regionObject;
    }
}
