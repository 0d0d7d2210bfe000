/*
 * Keeps a key and value with their creation time and a type tag chosen from the value's runtime
 * class; toJson uses that tag to pick the value's JSON form.
 */
package com.elnotec.sdk.logging;

import com.elnotec.system.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata associated with the visit to be logged.
 *
 */
public final class MetadataEntry {
    private String key;
    private Object value;
    private double timestamp = TimeUtils.currentTime();
    private String valueType;

    public MetadataEntry(String key, Object value) {
        this.key = key;
        this.value = value;
        // Checks run in order and the first match wins; a null value matches none and is tagged
        // unknown.
        if (value instanceof Date) {
            this.valueType = "date";
        }
        else if (value instanceof Number) {
            this.valueType = "number";
        }
        else if (value instanceof String) {
            this.valueType = "string";
        }
        else if (value instanceof ArrayList) {
            // Only ArrayList is tagged array; other List types are tagged unknown and are written
            // as text.
            this.valueType = "array";
        }
        else {
            this.valueType = "unknown";
        }
    }

    /**
     * Converts metadata into json for logging.
     * @return The metadata json.
     */
    public final JSONObject toJson() {
        Object converted;
        if (valueType.equals("number")) {
            converted = this.value;
        }
        else if (valueType.equals("array")) {
            converted = new JSONArray((ArrayList)this.value);
        }
        else if (valueType.equals("date")) {
            // Dates become seconds since the epoch with a fraction, e.g. 1500 ms gives 1.5.
            converted = ((double)((Date)this.value).getTime()) / 1000.0;
        }
        else {
            // Strings and unknown values use their string form; a null value becomes the text
            // null.
            converted = "".concat("" + this.value);
        }
        JSONObject json = new JSONObject();
        try {
            json.putOpt("ts", timestamp);
            json.putOpt("key", key);
            json.putOpt("type", valueType);
            json.putOpt("value", converted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
