package com.elnotec.sdk.beacons;

import com.elnotec.system.ble.BleScanResult;
import com.elnotec.system.ble.Proximity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An iBeacon's identity with its latest reading: from a Beacon's "ibeacon" JSON (not yet seen) or
 * from a scan result.
 */
public final class IBeaconData implements BeaconIdentity {
    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    public double accuracy = -1;
    public Proximity proximity = Proximity.UNKNOWN;

    public IBeaconData(JSONObject json) throws JSONException {
        this.uuid = json.getString("uuid");
        this.major = json.getInt("major");
        this.minor = json.getInt("minor");
    }

    public IBeaconData(BleScanResult result) {
        this.uuid = result.uuid;
        this.major = result.major;
        this.minor = result.minor;
        this.rssi = result.rssi;
        this.accuracy = result.accuracy;
        this.proximity = result.proximity;
    }

    public static String keyOf(String uuid, int major, int minor) {
        return uuid + ":" + major + ":" + minor;
    }

    public final Proximity getProximity() {
        return proximity;
    }

    @Override
    public final String getKey() {
        return keyOf(uuid, major, minor);
    }

    /**
     * The identifier of the IBeaconRegion for the same uuid, major and minor.
     */
    public final String getRegionId() {
        return getKey();
    }
}
