/*
 * Holds the device description in static fields shared by the whole process and turns them into
 * one JSON object with snake_case keys.
 */
package com.elnotec.sdk.state;

import com.elnotec.system.logging.ElnotecLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's description, filled by ELNOTECService.runFirstRunActions and sent with the
 * registration.
 */
public final class DeviceInfo {
    public static String osVersion;
    public static String model;
    public static String product;
    public static String osName;
    public static String carrier;
    public static String wifiMac;

    public static JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null value, so a field never filled is left out of the JSON, not sent
            // as null.
            json.putOpt("os_name", osName);
            json.putOpt("os_version", osVersion);
            json.putOpt("model", model);
            json.putOpt("product", product);
            json.putOpt("carrier", carrier);
            json.putOpt("wifi_mac", wifiMac);
        } catch (JSONException e) {
            // On failure the keys already put are still returned.
            ElnotecLog.error("Couldn't assemble device info JSON", e);
        }
        return json;
    }
}
