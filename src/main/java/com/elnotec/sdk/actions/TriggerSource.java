package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What fires an action: a beacon or a geofence region, carrying its Trigger.
 */
public interface TriggerSource {
    Trigger getTrigger();

    JSONObject toJson() throws JSONException;

    default JSONObject getTriggerData() throws JSONException {
        return toJson();
    }
}
